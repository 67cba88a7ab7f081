/*
 * Tracks an inactivity session across the app's activities, using a countdown timer that runs for
 * timeOutInMillis. startSession creates and starts the timer and notifies the callback, and
 * restart re-arms it. The session ends either when the timer finishes or when an activity resumes
 * after the expired flag was set. In both cases endSession drops the timer, and onEndSession
 * receives the activity that was created most recently.
 */
package com.cynovio.holmes.commons.ui.activity

import android.app.Activity
import android.app.Application
import android.os.Bundle
import android.os.CountDownTimer

class ActivityBaseSessionHandler(private val callback: SessionCallback?,
                                 private val timeOutInMillis: Long) :
        Application.ActivityLifecycleCallbacks, SessionHandler {

    /**
     * Tick interval for the countdown; onTick is empty, so this value only sets how often ticks
     * fire.
     */
    private val SECOND = 1000L

    /**
     * Replaced on every onActivityCreated, so this holds the latest created activity, not
     * necessarily the resumed one.
     */
    private var currentActivity: Activity? = null
    /**
     * Starts true, so there is no live session until startSession or restart runs.
     */
    private var isSessionExpired = true
    private var sessionTimer: SessionTimer? = null

    override fun endSession() {
        setSessionExpired(true)
        sessionTimer = null
    }

    /**
     * Also true after endSession, because that clears the timer even though the flag stays set.
     */
    override fun isSessionExpired(): Boolean = isSessionExpired || sessionTimer == null

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
        currentActivity = activity
    }

    override fun onActivityDestroyed(activity: Activity) {
    }

    override fun onActivityPaused(activity: Activity) {
    }

    override fun onActivityResumed(activity: Activity) {
        // With no timer, no session has started or it has already ended, so a resume does nothing.
        sessionTimer ?: return

        if (isSessionExpired()) {
            endSession()
            currentActivity?.let { activity -> callback?.onEndSession(activity) }
        } else {
            // Resuming inside the timeout restarts the countdown from the full timeOutInMillis.
            sessionTimer?.restart()
        }
    }

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {
    }

    override fun onActivityStarted(activity: Activity) {
    }

    override fun onActivityStopped(activity: Activity) {
    }

    override fun restart() {
        setSessionExpired(false)

        // Called before startSession, this creates a timer without firing onStartSession.
        if (sessionTimer == null) {
            sessionTimer = SessionTimer(timeOutInMillis)
            sessionTimer!!.start()
        } else
            sessionTimer!!.restart()
    }

    override fun setSessionExpired(sessionExpired: Boolean) {
        isSessionExpired = sessionExpired
    }

    override fun startSession() {
        // Replaces any existing timer with a fresh one.
        sessionTimer = SessionTimer(timeOutInMillis)
        sessionTimer!!.start()
        setSessionExpired(false)

        callback?.onStartSession()
    }

    inner class SessionTimer(timeOut: Long) : CountDownTimer(timeOut, SECOND) {

        /**
         * Runs timeOut milliseconds after the last start or restart.
         */
        override fun onFinish() {
            endSession()
            currentActivity?.let { activity -> callback?.onEndSession(activity) }
        }

        fun restart() {
            // Cancelling first makes start count down from the full timeout again.
            cancel()
            start()
        }

        override fun onTick(millisUntilFinished: Long) {
        }
    }
}
