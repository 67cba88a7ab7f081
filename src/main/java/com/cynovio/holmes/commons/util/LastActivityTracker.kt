/*
 * Keeps the most recently started activity, tracked through lifecycle callbacks.
 */
package com.cynovio.holmes.commons.util

import android.app.Activity

class LastActivityTracker : EmptyActivityLifecycleCallbacks() {

    var lastStartedActivity: Activity? = null
        private set


    override fun onActivityStarted(activity: Activity) {
        lastStartedActivity = activity
    }

    override fun onActivityStopped(activity: Activity) {
        // Clears only if the stopping activity is still the tracked one. A late stop from an older
        // activity then leaves a newer started one in place.
        if (lastStartedActivity == activity) {
            lastStartedActivity = null
        }
    }
}
