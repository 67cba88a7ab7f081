/*
 * Runs the task detail screen's jobs end to end under Robolectric against a TenantApiServer. The
 * jobs are: actions gated by mandatory fields, photo and video capture with transcoding, document
 * picking, remarks, undo from the task list, task creation from a service type, and cancel
 * application. setUp registers a fake media-store provider, signs in, adds MIME mappings, has the
 * server dispatch a repair task, and runs TaskDownloadService until tasks are stored. Helpers open
 * a task's screen, play the camera and file-browser activities, and run presenter actions. Uploads
 * are run by starting TaskUploadService by hand, then reading what the server recorded in
 * taskActions, tasks and attachments.
 */
package com.cynovio.holmes.presentation.taskdetail

import android.app.Activity
import android.app.Application
import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.content.Intent
import android.database.MatrixCursor
import android.media.MediaFormat
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Environment
import android.provider.MediaStore
import android.view.View
import android.widget.GridView
import android.widget.ProgressBar
import com.cynovio.holmes.presentation.formdetail.FormDetailsActivity
import com.cynovio.holmes.presentation.image.ImageViewerActivity
import java.io.File
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.util.DataSource
import android.support.v7.widget.RecyclerView
import android.webkit.MimeTypeMap
import android.widget.EditText
import android.widget.TextView
import org.robolectric.RuntimeEnvironment
import backend.TenantApiServer
import com.cynovio.holmes.R
import com.cynovio.holmes.presentation.formdetail.widget.FormWidget
import com.cynovio.holmes.presentation.formdetail.widget.TextWidget
import com.cynovio.holmes.presentation.servicetype.ServiceTypeActivity
import com.cynovio.holmes.presentation.splash.model.AppCompatFlags
import com.cynovio.holmes.presentation.taskdetail.model.TaskDetailUpdate
import com.cynovio.holmes.presentation.tasklist.TaskListActivity
import com.cynovio.holmes.service.TaskDeleteService
import com.cynovio.holmes.util.InjectionCore
import com.cynovio.holmes.service.intent.TaskDownloadService
import com.cynovio.holmes.service.intent.TaskUploadService
import com.cynovio.holmes.service.intent.signIn
import com.cynovio.holmes.service.intent.until
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Jobs 1, 3, 4 and 6 on the task detail screen of a downloaded task, against the tenant stand-in. */
@RunWith(RobolectricTestRunner::class)
class TaskDetailJobsTest {
    private val server = TenantApiServer()
    private val app: Application = RuntimeEnvironment.getApplication()

    @Before fun setUp() {
        // The provider is registered under the media store's "media" authority before any capture,
        // so inserts from the capture path go to MediaStoreProvider.
        Robolectric.setupContentProvider(MediaStoreProvider::class.java, "media")
        server.start(0)
        val session = signIn(server)
        session.taskScreenId = "scr-my-tasks" // as the task list leaves it
        // Robolectric's MimeTypeMap starts empty
        shadowOf(MimeTypeMap.getSingleton()).apply {
            addExtensionMimeTypeMapping("jpg", "image/jpeg"); addExtensionMimeTypeMapping("mp4", "video/mp4")
        }
        // The server dispatches one more st-repair task to the signed-in agent with a Result value
        // already set; signIn must have filled agentId, or the !! fails.
        server.dispatchTask(session.agentId!!, "st-repair", mapOf("Result" to "Passed"))
        // A Robolectric-built IntentService only does its work when startCommand is called, here
        // once with start id 1.
        Robolectric.buildIntentService(TaskDownloadService::class.java, Intent(app, TaskDownloadService::class.java)).create().startCommand(0, 1)
        // The dispatched task is expected to be stored alongside the tasks already on the server
        // before any test begins.
        until { tasks().size >= 3 }
    }

    @After fun tearDown() {
        runCatching { server.stop() }
    }

    /**
     * Reads stored tasks of the st-install and st-repair service types through the DAO factory of
     * a TaskDeleteService instance; every wait and assertion on task state uses this query.
     */
    private fun tasks() = TaskDeleteService().daoFactory!!.taskDao.findByServiceTypeIds(listOf("st-install", "st-repair"))

    /**
     * Opens a task's screen by task number. The pending intent carries the task's mobile id and
     * number. The wait ends when the header shows that number, so the fragment has loaded the
     * task. Returns the activity together with its TaskDetailFragment.
     */
    private fun open(taskNumber: String): Pair<TaskDetailActivity, TaskDetailFragment> {
        val task = tasks().first { it.taskNumber == taskNumber }
        val activity = Robolectric.buildActivity(TaskDetailActivity::class.java,
                TaskDetailActivity.createPendingIntent(app, task.mobileTaskId, taskNumber)).setup().get()
        until { activity.findViewById<TextView>(R.id.txt_taskDetail_taskNumber)?.text?.toString() == taskNumber }
        return activity to activity.supportFragmentManager.fragments.filterIsInstance<TaskDetailFragment>().first()
    }

    /** The device's media store (a device part, absent under Robolectric): keeps each inserted row. */
    class MediaStoreProvider : ContentProvider() {
        /**
         * Rows are kept in insertion order, and a row's id is its index, so the first insert
         * returns the uri with /0 appended and the second with /1.
         */
        private val rows = mutableListOf<ContentValues>()
        override fun onCreate() = true
        /**
         * ContentValues(values) copies the row, so later changes to the caller's values do not
         * alter the stored row.
         */
        override fun insert(uri: Uri, values: ContentValues?): Uri = ContentUris.withAppendedId(uri, rows.size.toLong()).also { rows.add(ContentValues(values)) }
        override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, order: String?) =
                MatrixCursor(projection).apply { addRow(projection!!.map { rows[ContentUris.parseId(uri).toInt()].get(it) }) }
        /**
         * Updates and deletes change nothing and report zero rows.
         */
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
        override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
        override fun getType(uri: Uri): String? = null
    }

    /** Runs the camera the app starts and hands its result back; a recording gets the tracks the device's extractor would read. */
    private fun capture(activity: TaskDetailActivity, start: () -> Unit): File {
        // start must launch the camera for a result, because the next activity started for a
        // result is taken as the camera.
        start()
        val camera = shadowOf(activity).nextStartedActivityForResult
        // The recording's file is the last path segment of the EXTRA_OUTPUT uri, placed in the
        // app's external Movies directory.
        val file = File(app.getExternalFilesDir(Environment.DIRECTORY_MOVIES), camera.intent.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!.lastPathSegment!!)
        DataSource.toDataSource(file.path).let {
            // One video track, one audio track and a rotation of "0" are registered for this path
            // so the extractor finds tracks. Without them, transcoding fails, as the test with no
            // tracks shows.
            ShadowMediaExtractor.addTrack(it, MediaFormat.createVideoFormat("video/avc", 640, 480), ByteArray(1))
            ShadowMediaExtractor.addTrack(it, MediaFormat.createAudioFormat("audio/mp4a-latm", 44100, 1), ByteArray(1))
            ShadowMediaMetadataRetriever.addMetadata(it, MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION, "0")
        }
        @Suppress("UNCHECKED_CAST")
        val result = Robolectric.buildActivity(Class.forName(app.packageManager.resolveActivity(camera.intent, 0)!!.activityInfo.name) as Class<Activity>, camera.intent).setup().get()
        camera.intent.component = null // as the app started it
        // The task screen receives the camera activity's own result code and result intent.
        shadowOf(activity).receiveResult(camera.intent, shadowOf(result).resultCode, shadowOf(result).resultIntent)
        return file
    }

    /** Picks [fileName] (written with [text]) in the device's file browser, as the user does from the task's menu. */
    private fun browse(activity: TaskDetailActivity, fileName: String, text: String) {
        // The pdf mapping lets a picked report be typed as application/pdf, which the upload test
        // checks on the server.
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("pdf", "application/pdf")
        shadowOf(app).grantPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE)
        // A browser activity with a GET_CONTENT filter for any type, in the default and openable
        // categories, gives the app's picker intent an activity to resolve to.
        val browser = android.content.ComponentName("files", "files.Browser")
        shadowOf(app.packageManager).apply {
            addActivityIfNotPresent(browser)
            addIntentFilterForActivity(browser, android.content.IntentFilter(Intent.ACTION_GET_CONTENT, "*/*").apply { addCategory(Intent.CATEGORY_DEFAULT); addCategory(Intent.CATEGORY_OPENABLE) })
        }
        shadowOf(activity).clickMenuItem(R.id.menuItem_taskDetail_browseFile)
        val picker = shadowOf(activity).nextStartedActivityForResult
        // The picked file is written to the public Downloads directory, creating missing parent
        // directories, before the result is delivered, so it exists when the app reads it.
        val file = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), fileName).apply { parentFile!!.mkdirs(); writeText(text) }
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        // Idling the main looper lets the app handle the picked file before the caller inspects
        // the lists.
        shadowOf(android.os.Looper.getMainLooper()).idle()
    }

    /**
     * Runs a task action by its label through the presenter, then drains the main looper so the
     * resulting UI work has run.
     */
    private fun act(fragment: TaskDetailFragment, label: String) {
        fragment.presenter!!.attemptAction(label)
        shadowOf(android.os.Looper.getMainLooper()).idle()
    }

    @Test
    fun anActionIsRefusedWhileMandatoryFieldsAreEmptyAndSubmittedWhenFilled() {
        // Picks the dispatched task by leaving out the two numbered ones; its mandatory fields are
        // still empty.
        val dispatched = tasks().first { it.taskNumber !in listOf("FS-0001", "FS-0002") }.taskNumber
        val (_, empty) = open(dispatched)
        act(empty, "Start")
        // Complete is only tried once Start has taken the stored task to InProgress.
        until { tasks().first { it.taskNumber == dispatched }.taskStatus == "InProgress" }
        // The short sleep and idle give the screen time to reload the started task before the next
        // action.
        Thread.sleep(200); shadowOf(android.os.Looper.getMainLooper()).idle()
        act(empty, "Complete")
        until { ShadowDialog.getLatestDialog() != null }
        // The refusal dialog's message names the empty mandatory field.
        assertTrue(ShadowDialog.getLatestDialog().findViewById<TextView>(android.R.id.message).text.contains("Customer name"))

        // its form opened and left first: the ref-data field keeps the tenant's value
        val from = Robolectric.buildActivity(Activity::class.java).get()
        FormDetailsActivity.startActivityFrom(from, tasks().first { it.taskNumber == "FS-0002" }.mobileTaskId, true, -1, "", "FS-0002", null, 0)
        // The form screen goes through its whole lifecycle to destroy, so whatever it saves on
        // leaving is stored before the task is opened.
        Robolectric.buildActivity(FormDetailsActivity::class.java, shadowOf(from).nextStartedActivity).setup().pause().stop().destroy()
        val (_, filled) = open("FS-0002")
        act(filled, "Complete")
        until { tasks().first { it.taskNumber == "FS-0002" }.nextTaskStatus == "Completed" } // online-only: sent, not set
        // The upload is run by hand; the server then records the Complete action.
        Robolectric.buildIntentService(TaskUploadService::class.java, Intent(app, TaskUploadService::class.java)).create().startCommand(0, 1)
        until { server.taskActions.any { it.get("action")?.asString == "Complete" } }
        val sent = server.task(server.tasks.first { it.get("taskNumber").asString == "FS-0002" }.get("id").asString)!!
        assertEquals("Completed", sent.get("taskStatus").asString)
        // The EquipmentModel field is found across all forms of the last submitted action, and its
        // value must equal the ref-data value the form kept.
        assertEquals("HX-200", server.taskActions.last().getAsJsonObject("task").getAsJsonArray("forms").flatMap { it.asJsonObject.getAsJsonArray("fields") }
            .first { it.asJsonObject.get("fieldId")?.asString == "EquipmentModel" }.asJsonObject.get("value")?.asString)
    }

    @Test
    fun aPhotoAndAVideoAreAttachedShownInTheViewerAndDeleted() {
        val (activity, fragment) = open("FS-0002")
        capture(activity, activity::capturePhoto)
        // recordVideo(0) is wrapped in a lambda because it takes an argument, unlike capturePhoto.
        capture(activity) { activity.recordVideo(0) }
        val media = fragment.getMediaGridAdapter()
        // Two attachments, one of them with a path under /Transcoded/, show that both captures
        // arrived and the video's transcoding finished.
        until { media.count == 2 && media.attachments.any { it.mobileFileName!!.contains("/Transcoded/") } }

        fragment.showImageViewerScreen(media.images.first(), media.images)
        assertEquals(ImageViewerActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)

        // Removing the video leaves only the photo, so the count goes from 2 to 1.
        fragment.removeMediaAttachment(media.attachments.first { it.isVideo })
        assertEquals(1, media.count)
    }

    @Test
    fun aFileFromTheDocumentBrowserIsAttachedAndListed() {
        val (activity, fragment) = open("FS-0002")
        browse(activity, "meter-report.pdf", "Reading 4711")
        // single() also asserts that exactly one document is listed.
        val listed = fragment.getDocumentListAdapter().attachments.single()
        assertEquals("meter-report.pdf", listed.originalFileName)
        assertEquals("Reading 4711", File(listed.mobileFileName!!).readText()) // the app's own copy
        val dao = TaskDeleteService().daoFactory!!.taskAttachmentDao!!
        // The attachment must also be stored in the DAO under the task's mobile id, not only shown
        // in the adapter.
        until { dao.getTaskAttachments(tasks().first { it.taskNumber == "FS-0002" }.mobileTaskId).any { it.mobileFileName == listed.mobileFileName } }
    }

    @Test
    fun anActionIsSubmittedWithItsAttachments() {
        val (activity, fragment) = open("FS-0002")
        capture(activity, activity::capturePhoto)
        browse(activity, "meter-report.pdf", "Reading 4711")
        // The photo must be listed before the action so that it is included in what is submitted.
        until { fragment.getMediaGridAdapter().count == 1 }
        act(fragment, "Complete")
        until { tasks().first { it.taskNumber == "FS-0002" }.nextTaskStatus == "Completed" }
        Robolectric.buildIntentService(TaskUploadService::class.java, Intent(app, TaskUploadService::class.java)).create().startCommand(0, 1)
        until { server.taskActions.any { it.get("action")?.asString == "Complete" } }
        assertTrue(server.taskActions.single().getAsJsonObject("task").getAsJsonArray("forms").size() > 0)
        // Both attachments reach the server, one as image/jpeg and one as application/pdf.
        assertEquals(setOf("image/jpeg", "application/pdf"), server.attachments.map { it.mimeType }.toSet())
        assertEquals("Reading 4711", String(server.attachments.first { it.fileName == "meter-report.pdf" }.bytes))
        val kept = server.task(server.tasks.first { it.get("taskNumber").asString == "FS-0002" }.get("id").asString)!!.getAsJsonArray("attachments")
        // The task the server keeps lists exactly the attachments it received, matched by id.
        assertEquals(server.attachments.map { it.id }.toSet(), kept.map { it.asJsonObject.get("id").asString }.toSet())
    }

    /** The recording is transcoded, its progress shows on the screen's grid, and the attachment becomes the output file. */
    @Test
    fun aRecordedVideoIsTranscodedWithProgressShownAndAttachedAsTheOutput() {
        val (activity, fragment) = open("FS-0002")
        val recording = capture(activity) { activity.recordVideo(0) }
        val media = fragment.getMediaGridAdapter()
        Thread.sleep(500) // the transcoder's thread has reported; its reports wait on the main looper
        // The loop below gives up after five seconds.
        val looper = shadowOf(android.os.Looper.getMainLooper()); val end = System.currentTimeMillis() + 5000
        while (media.count == 0) { // run the reports one by one up to the start: the original shows
            // When the looper is idle, the test sleeps briefly for the transcoder's next post;
            // otherwise it runs one task, so the state after each report can be seen.
            check(System.currentTimeMillis() < end) { "not shown" }; if (looper.isIdle) Thread.sleep(20) else looper.runOneTask()
        }
        val grid = activity.findViewById<GridView>(R.id.gridview)
        // The grid is laid out by hand so that its first child, holding the progress bar, exists.
        grid.measure(0, 0); grid.layout(0, 0, 1000, 1000)
        val progress = grid.getChildAt(0).findViewById<ProgressBar>(R.id.progressBar)
        until { media.attachments.single().mobileFileName!!.contains("/Transcoded/") }
        // The same bar is read after transcoding ends and must then be full.
        assertEquals(progress.max, progress.progress)
        val output = File(Uri.parse(media.attachments.single().mobileFileName).path!!)
        // The attachment's path now points at the output, whose content equals the recording's.
        assertEquals(recording.readText(), output.readText())
    }

    @Test
    fun aRemarkIsAddedAndListed() {
        val (activity, fragment) = open("FS-0002")
        // Remarks are opened through the presenter, and idling brings up the input.
        fragment.presenter!!.onRemarksClicked()
        shadowOf(android.os.Looper.getMainLooper()).idle()
        activity.findViewById<EditText>(R.id.ci_message).setText("Meter cover replaced")
        activity.findViewById<android.view.View>(R.id.add_remarks_button).performClick()
        val list = activity.findViewById<RecyclerView>(R.id.recycler_view)
        until { (list.adapter?.itemCount ?: 0) > 0 }
        // The list is laid out by hand so its row views exist to read.
        list.measure(0, 0); list.layout(0, 0, 1000, 2000)
        val texts = (0 until list.childCount).map { list.getChildAt(it).findViewById<TextView>(R.id.message).text.toString() }
        assertTrue(texts.contains("Meter cover replaced"))
    }

    /** A recording the device's extractor cannot read fails to transcode; the screen says so and, declining a retry, attaches the original. */
    @Test
    fun aRecordingThatCannotBeTranscodedIsReportedAndTheOriginalAttached() {
        val (activity, fragment) = open("FS-0002")
        activity.recordVideo(0)
        val camera = shadowOf(activity).nextStartedActivityForResult // its placeholder recording holds no tracks
        @Suppress("UNCHECKED_CAST")
        val result = Robolectric.buildActivity(Class.forName(app.packageManager.resolveActivity(camera.intent, 0)!!.activityInfo.name) as Class<Activity>, camera.intent).setup().get()
        // The component is cleared as in capture, so the result matches the request.
        camera.intent.component = null
        shadowOf(activity).receiveResult(camera.intent, shadowOf(result).resultCode, shadowOf(result).resultIntent)
        // Idling delivers the failed transcoding, which raises the retry dialog.
        shadowOf(android.os.Looper.getMainLooper()).idle()
        val dialog = ShadowDialog.getLatestDialog() as android.support.v7.app.AlertDialog
        assertEquals(app.getString(R.string.dialog_retry_transcoding), dialog.findViewById<TextView>(android.R.id.message)!!.text.toString())
        // The negative button declines the retry.
        dialog.getButton(android.content.DialogInterface.BUTTON_NEGATIVE).performClick()
        val media = fragment.getMediaGridAdapter()
        until { media.count == 1 }
        // Rebuilds the recording's path in the same way capture does.
        val recording = File(app.getExternalFilesDir(Environment.DIRECTORY_MOVIES), camera.intent.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!.lastPathSegment!!)
        val attached = File(Uri.parse(media.attachments.single().mobileFileName).path!!)
        assertEquals(File(com.cynovio.holmes.commons.camera.MediaType.VIDEO.getPrivateDirectory(app), recording.name), attached) // the app's copy, not the transcoder's output
        assertEquals(recording.readText(), attached.readText())
    }

    /** The task opened from the list and completed from the task screen's Actions menu comes back to the list,
     * which offers undo: undone, it is listed again and nothing is sent; completed again with a file and a remark and left
     * to time out, the upload service the list starts sends it with its form values, file and remark. */
    @Test
    fun anActionOnTheTaskScreenIsOfferedForUndoOnTheListAndUploadedWhenLeft() {
        // The task list stays open across both rounds, and each round opens FS-0002 from it and
        // completes it.
        val list = Robolectric.buildActivity(TaskListActivity::class.java).setup().get()
        val rows = list.findViewById<RecyclerView>(R.id.grp_tasklist)
        val looper = shadowOf(android.os.Looper.getMainLooper())
        // The first round undoes the completion; the second lets it stand after adding a file and
        // a remark.
        for (undo in listOf(true, false)) {
            until { shown(rows, "FS-0002").isNotEmpty() }
            (0 until rows.childCount).map { rows.getChildAt(it) }.first { shown(it, "FS-0002").isNotEmpty() }
                    .findViewById<View>(R.id.layout_tasklist_item_touch_area).performClick()
            // The list starts the task screen for a result; this intent builds the detail activity
            // and later carries its result back.
            val opened = shadowOf(list).nextStartedActivityForResult
            val detail = Robolectric.buildActivity(TaskDetailActivity::class.java, opened.intent).setup().get()
            until { detail.findViewById<TextView>(R.id.txt_taskDetail_taskNumber)?.text?.toString() == "FS-0002" }
            if (!undo) {
                browse(detail, "meter-report.pdf", "Reading 4711")
                detail.fragment().presenter!!.onRemarksClicked()
                looper.idle()
                detail.findViewById<EditText>(R.id.ci_message).setText("Meter cover replaced")
                detail.findViewById<View>(R.id.add_remarks_button).performClick()
                until { (detail.findViewById<RecyclerView>(R.id.recycler_view).adapter?.itemCount ?: 0) > 0 }
                shadowOf(detail).clickMenuItem(android.R.id.home) // back to the task
                looper.idle()
            }
            val complete = "Complete".hashCode() // the Actions menu's item
            // The item id is looked up as the label's hashCode, and the item must be visible
            // before it is chosen.
            until { shadowOf(detail).optionsMenu?.findItem(complete)?.isVisible == true }
            looper.idleFor(java.time.Duration.ofSeconds(4)) // past the menu's tap debounce
            // Choosing the item through onMenuItemSelected runs the screen's own menu handling.
            detail.onMenuItemSelected(android.view.Window.FEATURE_OPTIONS_PANEL, shadowOf(detail).optionsMenu.findItem(complete))
            // The screen finishes after the action, so its result can be handed back.
            until { detail.isFinishing }
            // The detail screen's result goes to the list, which then hides the task and shows a
            // snackbar.
            shadowOf(list).receiveResult(opened.intent, shadowOf(detail).resultCode, shadowOf(detail).resultIntent)
            // Both the missing row and the snackbar's action confirm that the list handled the
            // result.
            until { shown(rows, "FS-0002").isEmpty() && list.findViewById<View>(android.support.design.R.id.snackbar_action) != null }
            // Only the first round presses undo; the wait below lets the second round's snackbar
            // time out.
            if (undo) list.findViewById<View>(android.support.design.R.id.snackbar_action).performClick()
            looper.idleFor(java.time.Duration.ofSeconds(5)) // the snackbar times out (or hides)
        }
        // Walks through the services the app started until the upload service is found; first()
        // fails if it was never started.
        val upload = generateSequence { shadowOf(app).nextStartedService }.first { it.component?.className == TaskUploadService::class.java.name }
        Robolectric.buildIntentService(TaskUploadService::class.java, upload).create().startCommand(0, 1)
        until { server.taskActions.isNotEmpty() }
        val sent = server.task(server.tasks.first { it.get("taskNumber").asString == "FS-0002" }.get("id").asString)!!
        // Only one Complete reaches the server, so the undone round sent nothing.
        assertEquals(listOf("Complete"), server.taskActions.map { it.get("action").asString })
        assertEquals("Completed", sent.get("taskStatus").asString)
        // The submitted forms must carry the task's filled-in form value.
        assertTrue(server.taskActions.single().getAsJsonObject("task").getAsJsonArray("forms").toString().contains("Dan Lim"))
        assertEquals("Reading 4711", String(server.attachments.single().bytes))
        assertTrue(sent.getAsJsonArray("remarks").any { it.asJsonObject.get("message").asString == "Meter cover replaced" })
    }

    /**
     * Collects the views under root whose text contains the given text. A RecyclerView is first
     * laid out at 480 by 1600 so its rows exist as children.
     */
    private fun shown(root: View, text: String) = ArrayList<View>().also {
        if (root is RecyclerView) { root.measure(0, 0); root.layout(0, 0, 480, 1600) }
        root.findViewsWithText(it, text, View.FIND_VIEWS_WITH_TEXT)
    }

    private fun TaskDetailActivity.fragment() = supportFragmentManager.fragments.filterIsInstance<TaskDetailFragment>().first()

    /** The task list's create button, Repair on the service type list, then the new task's screen, started (Assigned tasks' forms are not editable). */
    private fun create(): ActivityController<TaskDetailActivity> {
        val list = Robolectric.buildActivity(TaskListActivity::class.java).setup().get()
        list.findViewById<View>(R.id.btn_tasklist_create).performClick()
        val types = Robolectric.buildActivity(ServiceTypeActivity::class.java, shadowOf(list).nextStartedActivity).setup().get()
        until { shown(types.findViewById(R.id.recyclerview), "Repair").isNotEmpty() }
        // single() requires exactly one Repair entry on the list.
        shown(types.findViewById(R.id.recyclerview), "Repair").single().performClick()
        val detail = Robolectric.buildActivity(TaskDetailActivity::class.java, shadowOf(types).nextStartedActivity).setup()
        val number = detail.get().findViewById<TextView>(R.id.txt_taskDetail_taskNumber)
        // The new task's number begins with "Repair-" once the screen has loaded it.
        until { number.text.startsWith("Repair-") }
        // Start runs right away, and the wait ends when the stored task is InProgress.
        act(detail.get().fragment(), "Start")
        until { tasks().first { it.taskNumber == number.text.toString() }.taskStatus == "InProgress" }
        return detail
    }

    @Test
    fun aTaskCreatedFromAServiceTypeIsFilledListedAndSubmittedWithItsValues() {
        val detail = create()
        val number = detail.get().findViewById<TextView>(R.id.txt_taskDetail_taskNumber).text.toString()
        detail.get().findViewById<View>(R.id.header_container).performClick() // its form's first section
        val form = Robolectric.buildActivity(FormDetailsActivity::class.java, shadowOf(detail.get()).nextStartedActivity).setup()
        // The task screen is paused and stopped while the form is in front, as when the form
        // covers it.
        detail.pause().stop()
        val fields = form.get().findViewById<RecyclerView>(R.id.form_fields_recycler)
        // Finds a form row by label. shown is called first only to lay out the list, and every
        // child is cast to FormWidget.
        fun widget(label: String) = shown(fields, "").let { (0 until fields.childCount).map { fields.getChildAt(it) as FormWidget }.firstOrNull { it.formWidgetModel?.label == label } }
        until { widget("Result") != null }
        (widget("Customer name") as TextWidget).input!!.setText("Lito Cruz")
        // Clicks the Passed choice inside the Result widget.
        shown(widget("Result")!!, "Passed")[0].performClick()
        // The form is destroyed and the task screen restarted, so the entered values are saved and
        // then read back.
        form.pause().stop().destroy()
        detail.restart().resume()
        // A new list screen must show the created task by its number before the action is run.
        val list = Robolectric.buildActivity(TaskListActivity::class.java).setup().get().findViewById<RecyclerView>(R.id.grp_tasklist)
        until { shown(list, number).isNotEmpty() }
        Thread.sleep(200); shadowOf(android.os.Looper.getMainLooper()).idle() // the task is loaded again
        act(detail.get().fragment(), "Complete")
        until { tasks().first { it.taskNumber == number }.nextTaskStatus == "Completed" }
        Robolectric.buildIntentService(TaskUploadService::class.java, Intent(app, TaskUploadService::class.java)).create().startCommand(0, 1)
        until { server.taskActions.any { it.get("action")?.asString == "Complete" } }
        // single() requires the server to hold exactly one task with this number.
        val sent = server.tasks.single { it.get("taskNumber").asString == number }
        assertEquals("Completed", sent.get("taskStatus").asString)
        // The value typed into Customer name must appear among the sent values.
        assertTrue(sent.toString().contains("\"value\":\"Lito Cruz\""))
    }

    /** Cancel application, shown for a task created on the device, syncs its deletion (delta sync), removes it and closes the screen. */
    @Test
    fun cancelApplicationDeletesTheCreatedTask() {
        // Delta sync is switched on through the compat flags before the task is created.
        InjectionCore.provideSessionValuesDataSource().appCompatFlags = AppCompatFlags.DeltaSync.flag
        val activity = create().get()
        val number = activity.findViewById<TextView>(R.id.txt_taskDetail_taskNumber).text.toString()
        // The cancel item is only expected to show once the screen has loaded the created task.
        until { shadowOf(activity).optionsMenu.findItem(R.id.action_cancel_application).isVisible }
        shadowOf(activity).clickMenuItem(R.id.action_cancel_application)
        (ShadowDialog.getLatestDialog() as android.support.v7.app.AlertDialog).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick()
        // Confirming removes the task locally, and the wait ends once no stored task has its
        // number.
        until { tasks().none { it.taskNumber == number } }
        // The screen's result tells its caller that the task was deleted.
        assertEquals(TaskDetailUpdate.DELETE, TaskDetailActivity.getUpdateFrom(shadowOf(activity).resultIntent))
    }
}
