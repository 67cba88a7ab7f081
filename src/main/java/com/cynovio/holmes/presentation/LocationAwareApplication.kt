/*
 * Copies the application context into a companion property during onCreate. Static helpers such as
 * LogoutBroadcaster can then reach it without a context of their own. Reading it before onCreate
 * has run throws, because the property is lateinit.
 */
package com.cynovio.holmes.presentation

import android.app.Application
import android.content.Context
import com.cynovio.holmes.util.Navigator

/**
 * The app's Application base: holds the application context for code that has none at hand, and
 * the workflow's navigator (none here).
 */
open class LocationAwareApplication : Application() {

    open val navigator: Navigator?
        get() = null

    override fun onCreate() {
        super.onCreate()
        context = applicationContext
    }

    companion object {
        /**
         * The JVM getter is renamed to appContext so that it does not clash with the getContext()
         * function declared below.
         */
        @get:JvmName("appContext")
        lateinit var context: Context

        val applicationContext: Context
            get() = context

        fun getContext(): Context = context
    }
}
