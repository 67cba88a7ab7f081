/*
 * Hosts the notification screen. It builds the navigation drawer, adds a NotificationFragment or
 * reuses the one already in the container, and wires a NotificationPresenter to that fragment with
 * this activity as its navigator. The presenter calls back into showSettingsScreen and
 * showTaskDetailScreen to start other activities. While the activity is resumed, a receiver
 * registered for task-sync broadcasts updates the drawer's task count on each broadcast.
 */
package com.cynovio.holmes.presentation.notification

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.view.MenuItem
import com.cynovio.holmes.R
import com.cynovio.holmes.commons.logs.Logger
import com.cynovio.holmes.commons.ui.util.ActivityUtils
import com.cynovio.holmes.commons.util.orZero
import com.cynovio.holmes.data.source.local.SessionLocalDataSource
import com.cynovio.holmes.model.repo.Notification
import com.cynovio.holmes.presentation.DrawerDelegate
import com.cynovio.holmes.presentation.settings.SettingsActivity
import com.cynovio.holmes.presentation.taskdetail.TaskDetailActivity
import com.cynovio.holmes.service.intent.TaskSyncUtil
import com.cynovio.holmes.util.InjectionCore

class NotificationActivity : AppCompatActivity(), NotificationContract.Navigator {

    private var drawerDelegate: DrawerDelegate? = null
    private var presenter: NotificationContract.Presenter? = null

    private var drawerToggle: android.support.v7.app.ActionBarDrawerToggle? = null

    /**
     * Listens only between onResume and onPause. Each broadcast, whatever its action, asks the
     * drawer delegate to refresh the task count.
     */
    private val taskSyncFinishedBroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            Logger.d(TAG, "Broadcast message received. action = ${intent.action}")
            drawerDelegate?.attachTaskCountToTaskScreen(this@NotificationActivity)
        }
    }

    companion object {
        private val TAG = NotificationActivity::class.java.simpleName

        private val EXTRA_IS_NOTIFICATION_TASK =
            "com.cynovio.holmes.EXTRA_IS_NOTIFICATION_TASK"

        /**
         * Plain intent with no extras, for starting this screen from elsewhere.
         */
        fun getDefaultIntent(context: Context) = Intent(context, NotificationActivity::class.java)
    }

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Logger.i(TAG, "Create Activity = Notification")
        // The same layout id goes to setContentView and to initializeDrawer.
        val layout = R.layout.activity_notification
        setContentView(layout)

        drawerDelegate = DrawerDelegate(
            InjectionCore.provideUseCaseHandler(),
            InjectionCore.provideAllTaskScreenUseCase(),
            InjectionCore.provideGetAllUnreadMessageUseCase(this),
            InjectionCore.provideGetAllWebViewUseCase(),
            InjectionCore.provideAttachTaskCountToTaskScreenUseCase(this),
            SessionLocalDataSource.getInstance()
        )
        // Runs after setContentView, so the toolbar and drawer views it is given by id already
        // exist in the inflated layout.
        drawerDelegate?.initializeDrawer(this, R.id.toolbar_notification, layout, R.id.nav_notification)

        // Create the fragment
        // The fragment, or the one restored after a configuration change, is added before the
        // presenter is built; the presenter receives it as its view.
        val notificationFragment = supportFragmentManager.findFragmentById(R.id.notification_container) as NotificationFragment?
            ?: NotificationFragment().also {
                ActivityUtils.addFragmentToActivity(supportFragmentManager, it, R.id.notification_container)
            }

        // The presenter gets the fragment as its view and this activity as its Navigator.
        presenter = NotificationPresenter(
            notificationFragment,
            InjectionCore.provideUseCaseHandler(),
            InjectionCore.provideGetAllNotificationUseCase(this),
            this
        )
    }

    public override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Returns false whenever drawerToggle is null or does not consume the item.
        return drawerToggle?.onOptionsItemSelected(item) == true
    }

    override fun onPause() {
        super.onPause()
        // unregisterReceiver throws if the receiver is not registered. Any exception here is
        // swallowed, so onPause cannot crash on it.
        try {
            unregisterReceiver(taskSyncFinishedBroadcastReceiver)
        } catch (_: Exception) {
        }
    }

    override fun onResume() {
        super.onResume()
        // Registered again on every resume, paired with the unregister in onPause.
        registerReceiver(taskSyncFinishedBroadcastReceiver, TaskSyncUtil.createTaskSyncStatusIntentFilter())
    }

    override fun showSettingsScreen() {
        SettingsActivity.startActivityFrom(this)
    }

    override fun showTaskDetailScreen(notification: Notification) {
        // A null referenceId goes through orZero and a null title becomes an empty string, so the
        // detail screen always gets non-null values.
        TaskDetailActivity.startActivityFromNotification(
            this,
            taskId = notification.referenceId.orZero(),
            title = notification.title ?: ""
        )
    }
}
