/*
 * Implements the seven activity lifecycle callbacks shown as no-ops, so subclasses override only
 * the events they handle. Because the class is abstract, it is used only through subclasses.
 */
package com.cynovio.holmes.commons.util

import android.app.Activity
import android.app.Application
import android.os.Bundle

/**
 * An empty activity lifecycle callbacks.
 */
abstract class EmptyActivityLifecycleCallbacks : Application.ActivityLifecycleCallbacks {
    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
    override fun onActivityResumed(activity: Activity) {}
    override fun onActivityPaused(activity: Activity) {}
    override fun onActivityStopped(activity: Activity) {}
    override fun onActivityDestroyed(activity: Activity) {}
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
    override fun onActivityStarted(activity: Activity) {}
}
