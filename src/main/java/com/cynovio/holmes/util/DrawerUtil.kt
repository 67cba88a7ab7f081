/*
 * Builds and updates the app's navigation drawer. It looks up the shared NavigationView by id and
 * changes its menu items, titles, icons, intents and header text. The initializeDrawer overloads
 * set up the drawer through ActivityUtils and write the session user's name into the header. The
 * other helpers assume that setup has already happened. Task-screen items live in group grp1 and
 * web-view items in grp5. Task counts are encoded into item titles, so updateTaskCount relies on
 * the ids that addTaskScreens assigned.
 */
package com.cynovio.holmes.util

import android.app.Activity
import android.support.design.widget.NavigationView
import android.support.v4.widget.DrawerLayout
import android.support.v7.app.AppCompatActivity
import android.view.View
import android.widget.TextView

import com.cynovio.holmes.R
import com.cynovio.holmes.commons.ui.util.ActivityUtils
import com.cynovio.holmes.data.source.local.SessionLocalDataSource
import com.cynovio.holmes.model.repo.TaskScreen
import com.cynovio.holmes.model.repo.WebView
import com.cynovio.holmes.presentation.DrawerListener
import com.cynovio.holmes.presentation.TaskScreenComparator
import com.cynovio.holmes.presentation.tasklist.TaskListActivity
import com.cynovio.holmes.presentation.webview.WebViewActivity

import android.support.v7.app.ActionBarDrawerToggle

import java.util.Collections

/**
 * Static utilities for the drawer
 */
class DrawerUtil private constructor() {
    companion object {

        /**
         * Item id of the single Home entry that addTaskScreens adds when there is exactly one task
         * screen.
         */
        const val HOME_ID = 432

        fun initializeDrawer(activity: AppCompatActivity, navigationListener: NavigationView.OnNavigationItemSelectedListener, openString: Int,
                             closeString: Int, headerResId: Int, menuResId: Int, rootViewId: Int, toolbarResId: Int) {
            // ActivityUtils hands back the NavigationView it attached, so the header can be filled
            // right away.
            val navigationView = ActivityUtils.addNavigationDrawer(activity, navigationListener, openString, closeString, headerResId, menuResId, rootViewId, toolbarResId)

            setNameFromConfig(navigationView)
        }

        fun initializeDrawer(activity: AppCompatActivity, openString: Int, closeString: Int, selectedMenuId: Int): ActionBarDrawerToggle {
            // DrawerListener gets selectedMenuId, and the menu and header layouts are fixed here
            // rather than passed in.
            val drawerToggle = ActivityUtils.addNavigationDrawer(activity, DrawerListener(activity, selectedMenuId), openString, closeString,
                    R.menu.menu_all_drawer, R.layout.layout_all_nav_drawer_header)
            // The non-null cast throws if the activity's layout has no view with this id.
            val navigationView = activity.findViewById(com.cynovio.holmes.commons.ui.R.id.grp_commons_ui_nav_view) as NavigationView
            // Kotlin picks the NavigationView overload here because it is more specific than the
            // View one.
            setNameFromConfig(navigationView)
            return drawerToggle
        }

        private fun setNameFromConfig(headerView: View) {
            val localDataSource = SessionLocalDataSource.getInstance()

            // Puts the last name first, separated by a comma: lastName "Lee" and firstName "Sam"
            // give "Lee, Sam".
            val name = "${localDataSource.lastName}, ${localDataSource.firstName}"

            val userNameTextView = headerView.findViewById<TextView>(R.id.txt_all_drawer_user)
            userNameTextView.text = name
        }

        private fun setNameFromConfig(navigationView: NavigationView) {
            val localDataSource = SessionLocalDataSource.getInstance()

            var name = "${localDataSource.lastName}, ${localDataSource.firstName}"

            // The first child of the header container is the drawer header
            val header = navigationView.getHeaderView(0)
            val findViewById = header.findViewById<View>(R.id.txt_all_drawer_user)
            val userNameTextView = findViewById as TextView
            userNameTextView.text = name
        }

        fun findDrawerLayout(activity: Activity): DrawerLayout {
            return ActivityUtils.findDrawerLayout(activity)
        }

        /**
         * Show the "send logs via email" block in the drawer
         */
        fun showSendLog(activity: AppCompatActivity, shouldShow: Boolean) {
            val navigationView = activity.findViewById(com.cynovio.holmes.commons.ui.R.id.grp_commons_ui_nav_view) as NavigationView
            // findItem gives null when the menu lacks the id, so the menu must contain this item
            // before the call.
            navigationView.menu.findItem(R.id.nav_send_logs_via_email).isVisible = shouldShow
        }

        /**
         * Show the "messaging" block in the drawer
         */
        fun showMessaging(activity: AppCompatActivity, shouldShow: Boolean) {
            val navigationView = activity.findViewById(com.cynovio.holmes.commons.ui.R.id.grp_commons_ui_nav_view) as NavigationView
            navigationView.menu.findItem(R.id.nav_messaging).isVisible = shouldShow
        }

        /**
         * Show the "logout" block in the drawer
         */
        fun showLogout(activity: AppCompatActivity, shouldShow: Boolean) {
            val navigationView = activity.findViewById(com.cynovio.holmes.commons.ui.R.id.grp_commons_ui_nav_view) as NavigationView
            navigationView.menu.findItem(R.id.nav_logout).isVisible = shouldShow
        }

        /**
         * Mark a particular navigation item as checked
         */
        fun checkSelectedMenu(activity: AppCompatActivity, type: Int) {
            val navigationView = activity.findViewById(com.cynovio.holmes.commons.ui.R.id.grp_commons_ui_nav_view) as NavigationView

            val menuItem = navigationView.menu.findItem(type)
            // The safe call ignores an id that is not in the menu.
            menuItem?.isChecked = true
        }

        fun updateTaskCount(activity: AppCompatActivity, taskScreensWithTaskCountAttached: MutableList<TaskScreen>) {
            // Only multi-screen lists get per-screen items from addTaskScreens, so a single screen
            // has nothing to relabel.
            if (taskScreensWithTaskCountAttached.size > 1) {
                for (taskScreen in taskScreensWithTaskCountAttached) {
                    // This return ends the whole loop, so screens after the first one with a blank
                    // id keep their old titles.
                    if (taskScreen.id.isNullOrEmpty()) return
                    val navView = activity.findViewById(com.cynovio.holmes.commons.ui.R.id.grp_commons_ui_nav_view) as NavigationView?
                    val app = navView?.menu?.findItem(taskScreen.id!!.toInt())
                    // Rebuilds the title in the same format as addTaskScreens: title "Open" with
                    // taskCount 3 becomes "Open (3)".
                    app?.title = taskScreen.title + " (" + taskScreen.taskCount + ")"
                }
            }
        }

        fun clearTaskScreens(activity: AppCompatActivity) {
            val navView = activity.findViewById(com.cynovio.holmes.commons.ui.R.id.grp_commons_ui_nav_view) as NavigationView
            // Menu.add always appends, so clearing grp1 before calling addTaskScreens again keeps
            // task items from being duplicated.
            navView.menu.removeGroup(R.id.grp1)
        }

        fun addWebViews(activity: AppCompatActivity, webViews: List<WebView>) {
            val navView = activity.findViewById(R.id.grp_commons_ui_nav_view) as NavigationView
            webViews.forEach({
                // Each web view's own id becomes the item id; order 1 places these items after the
                // order-0 task screens.
                navView.menu.add(R.id.grp5, it.id, 1, it.name).setIcon(R.drawable.icon_map).intent = WebViewActivity.getDefaultIntent(activity, it)
            })
        }

        fun addTaskScreens(activity: AppCompatActivity, taskScreens: MutableList<TaskScreen>) {
            if (taskScreens.size > 1) {
                val comparator = TaskScreenComparator()
                val navView = activity.findViewById(com.cynovio.holmes.commons.ui.R.id.grp_commons_ui_nav_view) as NavigationView
                // Sorts the caller's list in place, which changes its order for the caller too.
                Collections.sort(taskScreens, comparator)
                for (taskScreen in taskScreens) {
                    // A screen with a null id makes let yield null, so the ?.intent assignment is
                    // skipped and no item is added. A non-numeric id makes toInt throw.
                    taskScreen.id?.let { navView.menu.add(R.id.grp1, it.toInt(), 0, taskScreen.title + " (" + taskScreen.taskCount + ")") }?.intent = TaskListActivity.getIntent(activity, taskScreen)
                }
            } else if (taskScreens.size == 1) {
                val navView = activity.findViewById(com.cynovio.holmes.commons.ui.R.id.grp_commons_ui_nav_view) as NavigationView
                // With one screen the drawer shows a generic Home entry with no intent instead of
                // a titled task item.
                navView.menu.add(R.id.grp1, DrawerUtil.HOME_ID, 0, R.string.txt_drawer_home).setIcon(R.drawable.ic_home_grey600_36dp)
            }
        }

        fun addUnreadMessageBadge(activity: AppCompatActivity, unreadMessageCount: Int) {
            val navView = activity.findViewById(com.cynovio.holmes.commons.ui.R.id.grp_commons_ui_nav_view) as NavigationView
            // Each safe call turns a missing item, action view or badge into null, which makes the
            // updates below do nothing.
            var unreadMessages: TextView? = navView.menu.findItem(R.id.nav_messaging)?.actionView?.findViewById<TextView>(R.id.unread_messages_drawer)

            if (unreadMessageCount > 0) {
                unreadMessages?.visibility = View.VISIBLE
                // A count of 5 shows the badge with the text "5"; zero or a negative count hides
                // the badge.
                unreadMessages?.text = unreadMessageCount.toString()
            } else {
                unreadMessages?.visibility = View.GONE
            }
        }
    }
}
