/*
 * Drawer menu handler for one activity. It closes the drawer on every tap, ignores the item of the
 * current screen, maps fixed menu ids to their screens or actions, and otherwise falls back to the
 * item's own intent.
 */
package com.cynovio.holmes.presentation

import android.support.design.widget.NavigationView
import android.support.v4.view.GravityCompat
import android.support.v7.app.AppCompatActivity
import android.view.MenuItem
import com.cynovio.holmes.R
import com.cynovio.holmes.commons.broadcast.event.EventBusFactory
import com.cynovio.holmes.presentation.about.AboutActivity
import com.cynovio.holmes.presentation.chat.MessagingContactsActivity
import com.cynovio.holmes.presentation.gesture.GestureActivity
import com.cynovio.holmes.presentation.history.HistoryActivity
import com.cynovio.holmes.presentation.notification.NotificationActivity
import com.cynovio.holmes.presentation.outgoing.OutgoingActivity
import com.cynovio.holmes.presentation.settings.SettingsActivity
import com.cynovio.holmes.presentation.tasklist.TaskListActivity
import com.cynovio.holmes.util.DrawerUtil

/**
 * Opens the screen of the chosen drawer item; the item of the current screen only closes the drawer.
 */
class DrawerListener(private val activity: AppCompatActivity, private val selectedMenuId: Int) :
        NavigationView.OnNavigationItemSelectedListener {

    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        DrawerUtil.findDrawerLayout(activity).closeDrawer(GravityCompat.START)
        // Returning true without navigating keeps the current item selected and avoids starting a
        // second copy of the same screen.
        if (item.itemId == selectedMenuId) return true
        when (item.itemId) {
            DrawerUtil.HOME_ID -> activity.startActivity(TaskListActivity.getDefaultIntent(activity))
            R.id.nav_outgoing -> activity.startActivity(OutgoingActivity.getDefaultIntent(activity))
            R.id.nav_history -> activity.startActivity(HistoryActivity.getDefaultIntent(activity))
            R.id.nav_notification -> activity.startActivity(NotificationActivity.getDefaultIntent(activity))
            R.id.nav_messaging -> activity.startActivity(MessagingContactsActivity.getDefaultIntent(activity))
            R.id.nav_settings -> SettingsActivity.startActivityFrom(activity)
            R.id.nav_about -> activity.startActivity(AboutActivity.getDefaultIntent(activity))
            // Only a GestureActivity can send logs. From any other activity the tap does nothing
            // but still counts as handled.
            R.id.nav_send_logs_via_email -> (activity as? GestureActivity)?.sendLogs()
            // Logout is announced on the event bus with USER_INITIATED as the trigger, instead of
            // opening a screen.
            R.id.nav_logout -> EventBusFactory.getInstance().eventBus.post(LogoutEvent(LogoutEvent.Trigger.USER_INITIATED))
            // task screens (grp1) and web views (grp5) carry their own intent
            else -> item.intent?.let { activity.startActivity(it) } ?: return false
        }
        // false is returned only when an unmapped item has no intent, so that item is not shown as
        // selected; every other case returns true.
        return true
    }
}
