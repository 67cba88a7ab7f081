package com.cynovio.holmes.presentation

import android.app.Application
import android.content.Context

/**
 * The app's Application base: holds the application context for code that has none at hand.
 */
open class LocationAwareApplication : Application() {

    override fun onCreate() {
        super.onCreate()
        context = applicationContext
    }

    companion object {
        @get:JvmName("appContext")
        lateinit var context: Context

        fun getContext(): Context = context
    }
}
