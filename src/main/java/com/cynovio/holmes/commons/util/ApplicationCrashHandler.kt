/*
 * Relaunches the last started activity after an uncaught exception, so the user returns to the
 * same screen, and first hands the crash to an optional reporting handler. A lifecycle tracker
 * registered on the Application supplies that activity. The relaunch intent carries a restarted
 * flag and the exception, and the next crash reads them back. A repeat of the same crash right
 * after a restart, or a crash with no tracked activity, goes to the system handler instead, and
 * every branch ends in killThisProcess.
 */
package com.cynovio.holmes.commons.util

import android.app.Activity
import android.app.Application
import android.content.Intent
import com.cynovio.holmes.commons.logs.Logger

/**
 * Provides a custom [Thread.UncaughtExceptionHandler] for managing application crashes.
 *
 * It attempts to restart the application in the same [Activity] as it was before the crash, and allows plugging in a [Thread.UncaughtExceptionHandler]
 * e.g. crash reporter for the developer to be made aware of the crash.
 *
 */
@Suppress("unused", "MemberVisibilityCanPrivate")
class ApplicationCrashHandler(
        private val systemHandler: Thread.UncaughtExceptionHandler,
        private val crashReportingHandler: Thread.UncaughtExceptionHandler?,
        application: Application)
    : Thread.UncaughtExceptionHandler {

    companion object {
        /**
         * Intent extra keys written into the relaunch intent and read back on the next crash.
         */
        const val EXTRA_RESTARTED = "com.cynovio.holmes.commons.ApplicationCrashHandler.EXTRA_RESTARTED"
        const val EXTRA_LAST_EXCEPTION = "com.cynovio.holmes.commons.ApplicationCrashHandler.EXTRA_LAST_EXCEPTION"
    }

    private val lastActivityTracker = LastActivityTracker()

    init {
        // Registration happens at construction, so only activity events after this point reach the
        // tracker.
        application.registerActivityLifecycleCallbacks(lastActivityTracker)
    }

    private fun isSameExceptionAs(e: Throwable, e1: Throwable?): Boolean {
        // Two crashes count as the same only when class, top stack frame and message all match; a
        // null previous exception never matches.
        return if (e1 == null) false
        else e.javaClass == e1.javaClass
                && e.stackTrace[0] == e1.stackTrace[0]
                && e.message == e1.message
    }

    private fun killThisProcess(action: () -> Unit = {}) {
        // The action runs before the kill, so reporting and relaunching must happen inside it.
        action.invoke()
        android.os.Process.killProcess(android.os.Process.myPid())
        System.exit(10)
    }

    override fun uncaughtException(thread: Thread?, e: Throwable?) {

        val lastStartedActivity: Activity? = lastActivityTracker.lastStartedActivity

        when (lastStartedActivity) {
            null -> {
                killThisProcess {
                    crashReportingHandler?.uncaughtException(thread, e)
                    systemHandler.uncaughtException(thread, e)
                }
            }
            else -> {
                // On a normal launch both extras are absent, giving false and null, so the first
                // crash takes the restart branch.
                val restartedByACrash = lastStartedActivity.intent.getBooleanExtra(EXTRA_RESTARTED, false)
                val currentException = lastStartedActivity.intent.getSerializableExtra(EXTRA_LAST_EXCEPTION) as Throwable?

                if (restartedByACrash && e != null && isSameExceptionAs(e, currentException)) {
                    // Example: after a restart, the same exception from the same top frame lands
                    // here; it is not reported again and no relaunch follows, which stops a crash
                    // loop.
                    Logger.i(ApplicationCrashHandler::class.simpleName ?: "", "Consecutive crash detected, deferring to system exception handler.")
                    killThisProcess {
                        systemHandler.uncaughtException(thread, e)
                    }
                } else {
                    killThisProcess {
                        crashReportingHandler?.uncaughtException(thread, e)
                        lastStartedActivity.startActivity(
                                lastStartedActivity.intent
                                        .putExtra(EXTRA_RESTARTED, true)
                                        .putExtra(EXTRA_LAST_EXCEPTION, e)
                                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK))
                        lastStartedActivity.finish()
                    }
                }
            }
        }

    }
}
