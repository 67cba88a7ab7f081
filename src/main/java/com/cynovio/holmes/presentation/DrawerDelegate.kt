/*
 * Fills an activity's navigation drawer from session settings and from use cases run through a
 * UseCaseHandler. initializeDrawer comes first: it builds the drawer, stores the toggle and starts
 * separate loads of web views (only when enabled), task screens and unread messages. Each load's
 * success callback hands its result to DrawerUtil. Task screens take two chained steps: the list
 * is fetched, then passed to a second use case that attaches task counts.
 * attachTaskCountToTaskScreen repeats that chain to refresh counts, and failures are only logged.
 */
package com.cynovio.holmes.presentation

import android.support.v7.app.ActionBarDrawerToggle
import android.support.v7.app.AppCompatActivity
import com.cynovio.holmes.commons.logs.Logger
import com.cynovio.holmes.commons.usecase.UseCaseCallback
import com.cynovio.holmes.commons.usecase.UseCaseRequest
import com.cynovio.holmes.commons.usecase.UseCaseHandler
import com.cynovio.holmes.commons.usecase.UseCaseResponse
import com.cynovio.holmes.data.source.SessionValuesDataSource
import com.cynovio.holmes.domain.usecase.GetAllWebViewUseCase
import com.cynovio.holmes.domain.usecase.message.GetAllUnreadMessagesUseCase
import com.cynovio.holmes.domain.usecase.task.AttachTaskCountToTaskScreensUseCase
import com.cynovio.holmes.domain.usecase.taskscreen.GetAllTaskScreenUseCase
import com.cynovio.holmes.model.repo.Message
import com.cynovio.holmes.model.repo.TaskScreen
import com.cynovio.holmes.model.repo.WebView
import com.cynovio.holmes.util.DrawerUtil

class DrawerDelegate(private val useCaseHandler: UseCaseHandler,
                     private val getAllTaskScreenUseCase: GetAllTaskScreenUseCase,
                     private val getAllUnreadMessagesUseCase: GetAllUnreadMessagesUseCase,
                     private val getAllWebViewUseCase: GetAllWebViewUseCase,
                     private val attachTaskCountToTaskScreenUseCase: AttachTaskCountToTaskScreensUseCase,
                     private val sessionPreferences: SessionValuesDataSource) {

    /**
     * Set by initializeDrawer and null until then, so the syncState calls in the callbacks do
     * nothing if a load finishes before the drawer exists.
     */
    private var actionBarDrawerToggle: ActionBarDrawerToggle? = null

    /**
     * Fetches task screens, then chains the count use case with that list; the drawer items are
     * added only in the inner callback, once counts have been attached.
     */
    private fun addTaskScreens(activity: AppCompatActivity, menuId: Int) {
        useCaseHandler.execute(getAllTaskScreenUseCase, object : UseCaseCallback<UseCaseResponse<List<TaskScreen>>> {
            override fun onFailure(error: Exception) {
                Logger.e(TAG, error.message ?: "Unable to get the task screen.", error)
            }

            override fun onSuccess(response: UseCaseResponse<List<TaskScreen>>?) {
                actionBarDrawerToggle?.syncState()
                val taskScreenList = response?.responseValue
                if (taskScreenList != null) {
                    useCaseHandler.execute(attachTaskCountToTaskScreenUseCase, UseCaseRequest(taskScreenList),
                            object : UseCaseCallback<UseCaseResponse<*>> {
                                override fun onFailure(error: Exception) {
                                    Logger.e(TAG, error.message ?: "Unable to get the task count.", error)
                                }

                                override fun onSuccess(response: UseCaseResponse<*>?) {
                                    // The inner response is untyped, so its value is cast back to
                                    // a nullable task screen list; a null value leaves the drawer
                                    // unchanged.
                                    val taskScreenList = response?.responseValue as List<TaskScreen>?
                                    if (taskScreenList != null) {
                                        DrawerUtil.addTaskScreens(activity, taskScreenList.toMutableList())
                                    }
                                }
                            });
                    // Called right after the count request is dispatched rather than in its
                    // callback; the selected menu is also checked in the web view and message
                    // callbacks, since each of them adds drawer content.
                    DrawerUtil.checkSelectedMenu(activity, menuId)
                }
            }
        });
    }

    private fun showLogoutMenu(activity: AppCompatActivity, hide: Boolean) {
        DrawerUtil.showLogout(activity, hide);
    }

    private fun showMessagingMenu(activity: AppCompatActivity, show: Boolean) {
        DrawerUtil.showMessaging(activity, show)
    }

    /**
     * Refreshes counts on a drawer that already holds task screens: it uses the same two-step
     * chain as addTaskScreens, but updates the existing items through DrawerUtil.updateTaskCount
     * and logs an error when no task screen list comes back.
     */
    fun attachTaskCountToTaskScreen(activity: AppCompatActivity) {
        useCaseHandler.execute(getAllTaskScreenUseCase, object : UseCaseCallback<UseCaseResponse<List<TaskScreen>>> {
            override fun onFailure(error: Exception) {
                Logger.e(TAG, error.message ?: "Unable to get the task screen.", error)
            }

            override fun onSuccess(response: UseCaseResponse<List<TaskScreen>>?) {
                val taskScreenList = response?.responseValue
                if (taskScreenList != null) {
                    useCaseHandler.execute(attachTaskCountToTaskScreenUseCase,
                            UseCaseRequest(taskScreenList),
                            object : UseCaseCallback<UseCaseResponse<*>> {
                                override fun onFailure(error: Exception) {
                                    Logger.e(TAG, error.message ?: "Unable to add the task count to task screen", error)
                                }

                                override fun onSuccess(response: UseCaseResponse<*>?) {
                                    val taskScreenList = response?.responseValue as List<TaskScreen>?
                                    if (taskScreenList != null) {
                                        DrawerUtil.updateTaskCount(activity, taskScreenList.toMutableList())
                                        Logger.d(TAG, "Task count successfully added to task screen")
                                    }
                                }
                            });
                } else {
                    Logger.e(TAG, "No task screen found")
                }
            }

        });
    }

    /**
     * The toggle has to be stored before any load starts, because the web view and task screen
     * callbacks call syncState on it.
     */
    fun initializeDrawer(activity: AppCompatActivity, toolbarId: Int, drawerLayoutId: Int, menuId: Int) {
        actionBarDrawerToggle = DrawerUtil.initializeDrawer(activity, toolbarId, drawerLayoutId, menuId)
        // Web views are requested only when the session enables them; a null or empty result adds
        // nothing and leaves the selection alone.
        if(sessionPreferences.isWebViewEnabled) {
            useCaseHandler.execute(getAllWebViewUseCase, object : UseCaseCallback<UseCaseResponse<List<WebView>>> {
                override fun onFailure(error: Exception) {
                    Logger.e(TAG, "Unable to retrieved web views.")
                }

                override fun onSuccess(response: UseCaseResponse<List<WebView>>?) {
                    actionBarDrawerToggle?.syncState()
                    val webViews = response?.responseValue
                    if (webViews != null && !webViews.isEmpty()) {
                        DrawerUtil.addWebViews(activity, webViews)
                        DrawerUtil.checkSelectedMenu(activity, menuId)
                    }
                }
            })
        }

        addTaskScreens(activity, menuId)
        showMessagingMenu(activity, sessionPreferences.isMessagingEnabled)
        // The flag is true for every workflow whose name is not IREPORT.
        showLogoutMenu(activity, sessionPreferences.workflow != WorkFlow.IREPORT.name)
        // The badge gets the number of unread messages returned, so an empty list still calls
        // addUnreadMessageBadge with 0; only a null value skips it.
        useCaseHandler.execute(getAllUnreadMessagesUseCase, object : UseCaseCallback<UseCaseResponse<List<Message>>> {
            override fun onFailure(error: Exception) {
                Logger.e(TAG, error.message ?: "Unable to get unread messages.", error)
            }

            override fun onSuccess(response: UseCaseResponse<List<Message>>?) {
                val messages = response?.responseValue
                if (messages != null) {
                    DrawerUtil.addUnreadMessageBadge(activity, messages.size)
                    DrawerUtil.checkSelectedMenu(activity, menuId)
                }
            }
        })
        // The send-log item is hidden only for the IREPORT workflow; for other workflows its
        // visibility is not touched here.
        if(sessionPreferences.workflow == WorkFlow.IREPORT.name) {
            DrawerUtil.showSendLog(activity, false)
        }
    }

    companion object {

        /**
         * The simple class name serves as the tag for every Logger call in this class.
         */
        internal val TAG = DrawerDelegate::class.java.getSimpleName()
    }
}
