/*
 * Gives subclass fragments lazily resolved session and settings data sources, subscribes each
 * fragment to the shared event bus while it is started, and offers a toast helper. Registration
 * happens in onStart and removal in onStop, so events reach the fragment only between those two
 * callbacks.
 */
package com.cynovio.holmes.presentation

import android.content.Context
import android.support.v4.app.Fragment

import com.cynovio.holmes.commons.broadcast.event.EventBusFactory
import com.cynovio.holmes.commons.extensions.eventbus.safeUnregister
import com.cynovio.holmes.data.source.SessionValuesDataSource
import com.cynovio.holmes.data.source.SettingsDataSource
import com.cynovio.holmes.util.InjectionCore
import com.cynovio.holmes.util.ToastManager

/**
 * Base fragment for all sub fragment
 */
open class BaseFragment : Fragment() {
    /**
     * Resolved from InjectionCore on first access, then cached for the life of this fragment
     * instance.
     */
    val sessionPreferences: SessionValuesDataSource by lazy { InjectionCore.provideSessionValuesDataSource() }
    val settingsPreferences: SettingsDataSource by lazy { InjectionCore.provideSettingsDataSource() }

    override fun onStart() {
        // Paired with the unregister in onStop, so each start has a matching stop before the next
        // registration.
        EventBusFactory.getInstance().eventBus.register(this)
        super.onStart()
    }

    override fun onStop() {
        EventBusFactory.getInstance().eventBus.safeUnregister(this)
        super.onStop()
    }

    /**
     * Show toast content
     * @param message massage
     * @param context Context
     */
    fun showToast(message: String, context: Context) {
        ToastManager.showToast(context, message)
    }
}
