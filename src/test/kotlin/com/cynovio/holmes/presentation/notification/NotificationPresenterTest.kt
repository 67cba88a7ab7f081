/*
 * Checks two behaviours of the notification screen. A click on a task-error notification is passed
 * to the navigator and leaves the notification's screen id in the session singleton.
 * NotificationComparator orders notifications by creation time, newest first, and puts one with no
 * date after the dated ones. The navigator is a recording fake, so the list of opened
 * notifications is the only record of navigation.
 */
package com.cynovio.holmes.presentation.notification

import com.cynovio.holmes.data.source.local.SessionLocalDataSource
import com.cynovio.holmes.model.NotificationType
import com.cynovio.holmes.model.repo.Notification
import com.cynovio.holmes.presentation.NotificationComparator
import com.cynovio.holmes.util.InjectionCore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.util.Date

// Notifications are listed newest first; opening a task error opens its task on its screen.
@RunWith(RobolectricTestRunner::class)
class NotificationPresenterTest {

    /**
     * Builds a clickable notification whose referenceId and title come from id, so id 7 gives
     * referenceId "7" and title "T7"; created is taken as epoch milliseconds.
     */
    private fun notification(id: Int, type: NotificationType, screenId: String?, created: Long) = Notification().apply {
        this.id = id; this.type = type; this.screenId = screenId; isClickable = true
        referenceId = "$id"; title = "T$id"; dateCreated = Date(created)
    }

    @Test
    fun opensTheTaskOfATaskErrorOnItsScreen() {
        val opened = mutableListOf<Notification>()
        val navigator = object : NotificationContract.Navigator {
            override fun showSettingsScreen() {}
            override fun showTaskDetailScreen(notification: Notification) { opened.add(notification) }
        }
        val presenter = NotificationPresenter(NotificationFragment(), InjectionCore.provideUseCaseHandler(),
                InjectionCore.provideGetAllNotificationUseCase(RuntimeEnvironment.getApplication()), navigator)

        // Both clicks happen before any assertion, so the list of opened ids shows which of the
        // two reached the navigator.
        presenter.addOnClickAction(notification(7, NotificationType.TaskError, "3", 0))
        // without a screen id nothing opens
        presenter.addOnClickAction(notification(8, NotificationType.TaskError, null, 0))

        assertEquals(listOf(7), opened.map { it.id })
        // The session singleton must hold "3", the screen id of notification 7, after both clicks.
        assertEquals("3", SessionLocalDataSource.getInstance().taskScreenId)

        // Creation times 10 and 20 sort as ids 2 then 1; the bare Notification() has no creation
        // date and is expected in third place.
        val sorted = listOf(notification(1, NotificationType.TaskError, "3", 10), notification(2, NotificationType.TaskError, "3", 20),
                Notification()).sortedWith(NotificationComparator())
        assertEquals(listOf(2, 1), sorted.take(2).map { it.id })
        assertNull(sorted[2].dateCreated)
    }
}
