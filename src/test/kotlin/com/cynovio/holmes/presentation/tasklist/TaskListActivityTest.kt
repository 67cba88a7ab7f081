/*
 * Drives TaskListActivity under Robolectric against a local TenantApiServer that is started and
 * signed into before each test. Tests fill the local store through the download use case or the
 * download service, build the activity, and then poll with until, because loading, filtering and
 * action results land later on the looper. The helpers share one path. listedTasks waits for the
 * count text. rowsOf forces a measure and layout so the RecyclerView creates its rows, and numbers
 * reads the task numbers off those rows. select flips avatars to enter selection, and actionMode
 * reads the fragment's private field. done wraps data source callbacks so that a failure throws
 * into the test.
 */
package com.cynovio.holmes.presentation.tasklist

import android.content.Intent
import android.os.Looper
import android.support.design.widget.NavigationView
import android.support.v7.view.ActionMode
import android.view.View
import android.widget.Spinner
import android.widget.TextView
import com.cynovio.holmes.commons.usecase.UseCaseRequest
import com.cynovio.holmes.domain.run
import com.cynovio.holmes.commons.data.source.LoadDataCallback
import com.cynovio.holmes.model.TaskListSortField
import com.cynovio.holmes.model.repo.Task
import com.cynovio.holmes.model.repo.TaskActionUpdateDetail
import java.util.Date
import com.cynovio.holmes.util.InjectionCore
import org.robolectric.RuntimeEnvironment
import org.robolectric.fakes.RoboMenuItem
import com.cynovio.holmes.R
import com.cynovio.holmes.presentation.outgoing.OutgoingActivity
import com.cynovio.holmes.presentation.search.SearchActivity
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.SearchView
import android.support.v7.widget.Toolbar
import com.cynovio.holmes.presentation.webview.WebViewActivity
import com.cynovio.holmes.service.intent.TaskUploadService
import org.junit.Assert.assertEquals
import com.cynovio.holmes.presentation.map.MapActivity
import com.cynovio.holmes.presentation.map.MapFragment
import com.cynovio.holmes.service.intent.TaskDownloadService
import org.robolectric.shadows.ShadowSystemClock
import java.time.Duration
import backend.TenantApiServer
import com.cynovio.holmes.domain.signIn
import com.cynovio.holmes.domain.until
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

// The task list (empty state) and the drawer (it opens the outgoing list). Needs a logged-in session.
@RunWith(RobolectricTestRunner::class)
class TaskListActivityTest {
    /**
     * JUnit builds a new instance for each test, so every test gets its own server and none sees
     * another test's dispatched tasks or recorded requests.
     */
    private val server = TenantApiServer()

    /**
     * signIn is given the running server, so it must come after start; every test therefore begins
     * with a logged-in session against a fresh server.
     */
    @Before fun setUp() { server.start(0); signIn(server) }
    @After fun tearDown() { server.stop() }

    @Test
    fun anEmptyListShowsItsEmptyStateAndTheDrawerOpensOutgoing() {
        val activity = Robolectric.buildActivity(TaskListActivity::class.java).setup().get()
        // The empty state shows only after the list's load completes, so it is polled for rather
        // than checked once.
        until { activity.findViewById<View>(R.id.grp_tasklist_emptylist).visibility == View.VISIBLE }

        val nav = activity.findViewById<NavigationView>(R.id.grp_commons_ui_nav_view)
        // performIdentifierAction runs the drawer item's handler as a tap would. Under Robolectric
        // the started activity is recorded rather than launched, and nextStartedActivity returns
        // its Intent.
        nav.menu.performIdentifierAction(R.id.nav_outgoing, 0)
        val outgoing = shadowOf(activity).nextStartedActivity
        assertEquals(OutgoingActivity::class.java.name, outgoing.component!!.className)
        // OutgoingActivity is also built as a TaskListActivity subclass further down, and the
        // screen-type extra under TaskListActivity's key is what picks its list.
        assertEquals("Outgoing", outgoing.getStringExtra(TaskListActivity.EXTRA_SCREEN_TYPE))
    }

    // The downloaded tasks of the screen's statuses are listed, then filtered by status and by service group.
    @Test
    fun listsTheDownloadedTasksFilteredByStatusAndServiceGroup() {
        // Downloading through the use case before the activity is built puts the agent's tasks in
        // the local store first; getOrThrow turns a failed download into a test failure.
        run(InjectionCore.provideTaskDownloadUseCase(RuntimeEnvironment.getApplication()), UseCaseRequest("agent-1001")).getOrThrow()
        val activity = Robolectric.buildActivity(TaskListActivity::class.java).setup().get()
        val count = activity.findViewById<TextView>(R.id.txt_tasklist_taskCount)
        until { count.text == "2 Tasks Displayed" } // My Tasks shows Assigned and InProgress: FS-0001, FS-0002
        val rows = activity.findViewById<android.support.v7.widget.RecyclerView>(R.id.grp_tasklist)
        // A RecyclerView in a headless test binds no child views until it is measured and laid
        // out, so each poll does both and stops once a row's avatar exists.
        until { rows.measure(0, 0); rows.layout(0, 0, 480, 1600); rows.findViewById<View>(R.id.flip_view_avatar) != null }

        // Only the title is set on the fake item, so the status filter is chosen by title; with
        // InProgress, one of the two tasks remains.
        activity.onOptionsItemSelected(RoboMenuItem().apply { title = "InProgress" }) // the status filter menu
        until { count.text == "1 Task Displayed" }
        // Clearing the status filter first means the service-group checks below count over all of
        // the screen's statuses.
        activity.onOptionsItemSelected(RoboMenuItem().apply { title = TaskListPresenter.TASK_LIST_FILTER_NONE })
        val list = activity.findViewById<View>(R.id.task_list_container)
        val groups = activity.findViewById<Spinner>(R.id.spinner_tasklist_service_group) // NONE, FS, SV (no tasks)
        until { groups.count == 3 }
        // Index 2 is the third spinner entry, the group with no tasks, so the whole list container
        // hides; index 0 brings the container and both tasks back. The false argument skips the
        // selection animation.
        groups.setSelection(2, false)
        until { list.visibility == View.GONE }
        groups.setSelection(0, false)
        until { list.visibility == View.VISIBLE }
        until { count.text == "2 Tasks Displayed" }
    }

    // The outgoing and history lists (drawer items): a task waiting to upload is on the outgoing list, an archived one on the history list.
    @Test
    fun outgoingListsTheTasksWaitingToUploadAndHistoryTheArchivedOnes() {
        val app = RuntimeEnvironment.getApplication()
        run(InjectionCore.provideTaskDownloadUseCase(app), UseCaseRequest("agent-1001")).getOrThrow()
        val tasks = InjectionCore.provideTaskDataSource(app)!!
        var downloaded: List<Task> = emptyList()
        // downloaded is read straight after findAll returns, so the callback must have run by
        // then; done rethrows any failure.
        tasks.findAll(done { downloaded = it!! })
        // Sorting by task number makes first and second stable, and the destructuring throws if
        // fewer than two tasks came down.
        val (first, second) = downloaded.sortedBy { it.taskNumber }
        // A pending Start action on first is what puts it on the outgoing list; second is archived
        // with a Completed status for the history list.
        InjectionCore.provideTaskActionUpdateDetailDataSource(app)!!.create(TaskActionUpdateDetail().apply {
            task = first; taskNumber = first.taskNumber; action = "Start"; isPending = true
        }, done {})
        tasks.saveTask(second.apply { archiveDate = Date(); taskStatus = "Completed" }, done {})

        val home = Robolectric.buildActivity(TaskListActivity::class.java).setup().get()
        // Each drawer item yields one Intent. Its component class is loaded, checked with
        // asSubclass to extend TaskListActivity, and built with that Intent so the screen-type
        // extra reaches it. Each list must then show exactly one of the two seeded tasks.
        for (item in listOf(R.id.nav_outgoing, R.id.nav_history)) {
            home.findViewById<NavigationView>(R.id.grp_commons_ui_nav_view).menu.performIdentifierAction(item, 0)
            val intent = shadowOf(home).nextStartedActivity
            val activity = Robolectric.buildActivity(Class.forName(intent.component!!.className).asSubclass(TaskListActivity::class.java), intent)
                    .create().start().resume().get()
            val count = activity.findViewById<TextView>(R.id.txt_tasklist_taskCount)
            until { count.text == "1 Task Displayed" }
        }
    }

    // The configured web view is in the drawer and opens on its page.
    @Test
    fun theDrawerOpensTheWebView() {
        InjectionCore.provideSessionValuesDataSource().isWebViewEnabled = true // as the login screen leaves it ("Web Views" granted)
        val activity = Robolectric.buildActivity(TaskListActivity::class.java).setup().get()
        val nav = activity.findViewById<NavigationView>(R.id.grp_commons_ui_nav_view)
        // The web view entry is not in the menu when the activity is built, so the item with id 7
        // is polled for before it is tapped.
        until { nav.menu.findItem(7) != null }
        nav.menu.performIdentifierAction(7, 0)
        // The started Intent is replayed into a built WebViewActivity, and the shadow WebView's
        // lastLoadedUrl shows which page it opened.
        val web = Robolectric.buildActivity(WebViewActivity::class.java, shadowOf(activity).nextStartedActivity).setup().get()
        assertEquals("https://reports.example.com/field", shadowOf(web.findViewById<android.webkit.WebView>(R.id.report_webview)).lastLoadedUrl)
    }

    // Search: the toolbar's search item opens the search screen, which lists the tasks matching the query typed
    // or the service group chosen.
    @Test
    fun theSearchItemOpensTheSearchScreen() {
        // listedTasks seeds the two downloaded tasks and waits until both are counted.
        val (activity, _) = listedTasks()
        activity.onOptionsItemSelected(RoboMenuItem(R.id.action_search))
        val search = Robolectric.buildActivity(SearchActivity::class.java, shadowOf(activity).nextStartedActivity).setup().get()
        (search.findViewById<Toolbar>(R.id.toolbar_task_list).menu.findItem(R.id.action_search).actionView as SearchView).setQuery("FS-0002", true)
        val rows = search.findViewById<RecyclerView>(R.id.grp_tasklist)
        // setQuery with submit set to true runs the search at once, and only the exact task number
        // matches.
        until { numbers(rows) == listOf("FS-0002") }
        val groups = search.findViewById<RecyclerView>(R.id.grp_search_service_groups) // flipping one filters by it instead
        // The group list needs the same measure and layout as the task list before it has
        // children; one child means one service group is offered.
        until { groups.measure(0, 0); groups.layout(0, 0, 480, 200); groups.childCount == 1 }
        groups.getChildAt(0).findViewById<View>(R.id.flip_view_avatar).performClick()
        // After the flip, both tasks of that group show in no fixed order, hence the sort before
        // comparing.
        until { numbers(rows).sorted() == listOf("FS-0001", "FS-0002") }
    }

    // Sort: the sort menu orders the list by the chosen field; choosing it again reverses the order.
    @Test
    fun theSortMenuOrdersTheListAndChoosingTheFieldAgainReversesIt() {
        val (activity, rows) = listedTasks()
        // The sort item's id is SORT_MENU_ID offset by the field's value, so selecting the same
        // item twice names the same field.
        val byDueDate = RoboMenuItem(TaskListActivity.SORT_MENU_ID + TaskListSortField.DUE_DATE.value)
        activity.onOptionsItemSelected(byDueDate)
        until { numbers(rows) == listOf("FS-0002", "FS-0001") } // due 2 and 3 May
        activity.onOptionsItemSelected(byDueDate)
        // The second selection of the same field reverses the previous order instead of sorting it
        // the same way again.
        until { numbers(rows) == listOf("FS-0001", "FS-0002") }
    }

    // The action chosen for two selected tasks runs on both (status set, action recorded for upload); an
    // online-only action takes its task off the list and offers undo, which brings it back and drops the upload.
    @Test
    fun anActionRunsOnTheSelectedTasksAndAnOnlineOnlyOneCanBeUndone() {
        // dispatchTask adds the task on the server only, so it reaches the list through the
        // download listedTasks runs; its task number is read from the returned object.
        val dispatched = server.dispatchTask("agent-1001", "st-install")["taskNumber"].asString
        val (activity, rows) = listedTasks(3) // the count takes in the high-priority section (the dispatched task)
        // select waits until both numbers are listed, then flips each avatar, which opens the
        // action mode with both tasks selected.
        select(rows, "FS-0001", dispatched)
        actionMode(activity)!!.menu.performIdentifierAction(0, 0) // Start, the first action for Assigned tasks
        until { taskOf("FS-0001").taskStatus == "InProgress" && taskOf(dispatched).taskStatus == "InProgress" }
        // Running the action also ends the action mode, so the field reads back null.
        assertEquals(null, actionMode(activity))
        // Each task's Start is stored as a TaskActionUpdateDetail, which actions collects by its
        // label.
        until { actions("Start") == setOf("FS-0001", dispatched) }

        select(rows, "FS-0002")
        actionMode(activity)!!.menu.performIdentifierAction(0, 0) // Complete, online-only
        // The online-only action takes the row off the list at once, while its action record waits
        // for upload.
        until { "FS-0002" !in numbers(rows) && actions("Complete") == setOf("FS-0002") }
        assertEquals(Task.SyncStatus.Ready, taskOf("FS-0002").syncStatus)
        // snackbar_action is the design library's id for the snackbar's button, and it exists only
        // while the undo snackbar is shown.
        until { activity.findViewById<View>(android.support.design.R.id.snackbar_action) != null }
        activity.findViewById<View>(android.support.design.R.id.snackbar_action).performClick()
        until { "FS-0002" in numbers(rows) && actions("Complete").isEmpty() }
        // Undo restores the row and deletes the Complete record, and the task moves from Ready to
        // OnHold.
        assertEquals(Task.SyncStatus.OnHold, taskOf("FS-0002").syncStatus)
    }

    // The list reloads by itself when a download completes, the first one and a later one.
    @Test
    fun theListReloadsWhenADownloadCompletes() {
        // No download runs first, so the list starts empty and must fill from the service's
        // completion alone.
        val activity = Robolectric.buildActivity(TaskListActivity::class.java).setup().get()
        val rows = activity.findViewById<RecyclerView>(R.id.grp_tasklist)
        download()
        until { numbers(rows).sorted() == listOf("FS-0001", "FS-0002") }
        val dispatched = server.dispatchTask("agent-1001", "st-install")["taskNumber"].asString
        ShadowSystemClock.advanceBy(Duration.ofMinutes(1)) // the next run
        download()
        // The dispatched task exists on the server only after the first download, so seeing it
        // proves that the second download also reloaded the list.
        until { dispatched in numbers(rows) }
    }

    // Map: with maps on for the tenant and the user, the Map item shows and opens the map with the tasks' markers.
    @Test
    fun theMapItemOpensTheMapWithTheTasksMarkers() {
        InjectionCore.provideSessionValuesDataSource().userMapEnabled = true // as the login screen leaves it (mapEnabled)
        val (activity, _) = listedTasks()
        val menu = activity.findViewById<Toolbar>(R.id.toolbar_task_list).menu
        // The map item's visibility follows the session flag set above, so it is polled until it
        // shows.
        until { menu.findItem(R.id.action_task_map)?.isVisible == true }
        activity.onOptionsItemSelected(menu.findItem(R.id.action_task_map))
        val map = Robolectric.buildActivity(MapActivity::class.java, shadowOf(activity).nextStartedActivity).setup().get()
        // The map fragment is looked up by its tag, and markedTasks lists the tasks it has placed
        // markers for; they are compared in sorted order.
        val markers = map.supportFragmentManager.findFragmentByTag(MapActivity.MAP_FRAGMENT) as MapFragment
        until { markers.markedTasks.map { it.taskNumber }.sorted() == listOf("FS-0001", "FS-0002") }
    }

    /**
     * download runs TaskDownloadService for one start request with a fresh Intent, and callers
     * poll for its effect.
     */
    private fun download() = Robolectric.buildIntentService(TaskDownloadService::class.java,
            Intent(RuntimeEnvironment.getApplication(), TaskDownloadService::class.java)).create().startCommand(0, 1)

    // Start (not online-only) stays on the device; of two Completes the undone one is not uploaded, the one
    // left to time out is. The screen's own Cancel and the workflow's Cancel are told apart.
    @Test
    fun anUndoneActionIsNotUploadedAndOneLeftToTimeOutIs() {
        val filled = mapOf("CustomerName" to "Ina Cruz", "Result" to "Passed")
        // Two tasks are dispatched with the same filled values. Each pair keeps the server id,
        // used for server lookups, and the task number, used on screen.
        val (a, b) = List(2) { server.dispatchTask("agent-1001", "st-install", filled) }.map { it["id"].asString to it["taskNumber"].asString }
        // Four tasks are counted: the two downloaded and the two dispatched.
        val (activity, rows) = listedTasks(4)
        select(rows, a.second, b.second)
        val menu = actionMode(activity)!!.menu
        // Two selected Assigned tasks are offered exactly these three actions in this order, so
        // item 0 below is Start.
        assertEquals(listOf("Cancel application", "Start", "Cancel"), (0 until menu.size()).map { menu.getItem(it).title.toString() })
        menu.performIdentifierAction(0, 0)
        until { taskOf(a.second).taskStatus == "InProgress" && taskOf(b.second).taskStatus == "InProgress" }
        until { actionMode(activity) == null } // the action's result has reached the list, which ends the action mode
        // a's Complete is undone and b's is left alone; each pass selects its task afresh because
        // the earlier action ended the action mode.
        for ((taskNumber, undo) in listOf(a.second to true, b.second to false)) {
            select(rows, taskNumber)
            actionMode(activity)!!.menu.performIdentifierAction(0, 0) // Complete
            until { taskNumber !in numbers(rows) && activity.findViewById<View>(android.support.design.R.id.snackbar_action) != null }
            if (undo) activity.findViewById<View>(android.support.design.R.id.snackbar_action).performClick()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5)) // the snackbar times out (or hides)
        }
        val app = RuntimeEnvironment.getApplication()
        // The upload service runs only after both snackbars are gone, so it sees what the undo and
        // the timeout left behind.
        Robolectric.buildIntentService(TaskUploadService::class.java, Intent(app, TaskUploadService::class.java)).create().startCommand(0, 1)
        until { server.task(b.first)!!["taskStatus"].asString == "Completed" }
        // Exactly one action reached the server, b's Complete. Neither Start nor a's undone
        // Complete was uploaded, so a keeps its server status.
        assertEquals(listOf(b.first), server.taskActions.map { it["taskId"].asString })
        assertEquals("Assigned", server.task(a.first)!!["taskStatus"].asString)
    }

    /**
     * listedTasks downloads, builds the activity and waits for the count text. The text is built
     * with the plural Tasks, so a shown of 1 would never match the singular text the screen uses.
     */
    private fun listedTasks(shown: Int = 2): Pair<TaskListActivity, RecyclerView> {
        run(InjectionCore.provideTaskDownloadUseCase(RuntimeEnvironment.getApplication()), UseCaseRequest("agent-1001")).getOrThrow()
        val activity = Robolectric.buildActivity(TaskListActivity::class.java).setup().get()
        until { activity.findViewById<TextView>(R.id.txt_tasklist_taskCount).text == "$shown Tasks Displayed" }
        return activity to activity.findViewById(R.id.grp_tasklist)
    }

    private fun rowsOf(rows: RecyclerView): List<View> {
        // Measuring and laying out on every call binds any adapter change before the children are
        // read. Only rows inside the 1600-pixel height exist, so a longer list is cut short.
        rows.measure(0, 0); rows.layout(0, 0, 480, 1600)
        // Children without a task-number view are not task rows and are dropped.
        return (0 until rows.childCount).map { rows.getChildAt(it) }.filter { it.findViewById<View>(R.id.txt_tasklist_task_number) != null }
    }

    /**
     * Numbers come back in on-screen order, which the sort test relies on.
     */
    private fun numbers(rows: RecyclerView) = rowsOf(rows).map { it.findViewById<TextView>(R.id.txt_tasklist_task_number).text.toString() }

    private fun select(rows: RecyclerView, vararg taskNumbers: String) {
        until { numbers(rows).containsAll(taskNumbers.toList()) }
        // Each matching row's avatar is clicked once, even if a number is passed twice.
        rowsOf(rows).filter { it.findViewById<TextView>(R.id.txt_tasklist_task_number).text.toString() in taskNumbers }
                .forEach { it.findViewById<View>(R.id.flip_view_avatar).performClick() }
    }

    private fun actionMode(activity: TaskListActivity): ActionMode? {
        val fragment = activity.supportFragmentManager.findFragmentById(R.id.task_list_container) as TaskListFragment
        shadowOf(Looper.getMainLooper()).idle() // the avatars flip (and the selection reaches the fragment) on the main looper
        // actionMode is a private field of the fragment, read by reflection; null means no action
        // mode is active.
        return TaskListFragment::class.java.getDeclaredField("actionMode").apply { isAccessible = true }.get(fragment) as ActionMode?
    }

    private fun taskOf(taskNumber: String): Task {
        var all: List<Task> = emptyList()
        InjectionCore.provideTaskDataSource(RuntimeEnvironment.getApplication())!!.findAll(done { all = it!! })
        // first throws if no task has that number, failing the test at once.
        return all.first { it.taskNumber == taskNumber }
    }

    private fun actions(label: String): Set<String?> {
        var all: List<TaskActionUpdateDetail> = emptyList()
        InjectionCore.provideTaskActionUpdateDetailDataSource(RuntimeEnvironment.getApplication())!!.find(done { all = it!! })
        // Task numbers are collected into a set, so several records for one task count once.
        return all.filter { it.action == label }.map { it.taskNumber }.toSet()
    }

    /**
     * done adapts a lambda to LoadDataCallback; onFailure rethrows, so a data source error
     * surfaces in the test.
     */
    private fun <T> done(onSuccess: (T?) -> Unit) = object : LoadDataCallback<T> {
        override fun onSuccess(model: T?) = onSuccess(model)
        override fun onFailure(e: Exception) = throw e
    }
}
