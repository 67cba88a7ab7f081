/*
 * Abstract base for authentication screens that hides the messaging menu item and opens the
 * configuration download screen when a config bundle download event arrives.
 */
package com.cynovio.mpower.presentation

import android.view.Menu
import com.cynovio.holmes.presentation.BaseActivity
import com.cynovio.holmes.presentation.config.ConfigDownloadActivity
import com.cynovio.holmes.presentation.config.event.ConfigBundleDownloadEvent
import com.cynovio.mpower.R
import com.google.common.eventbus.Subscribe

abstract class AuthenticateActivity : BaseActivity(false) {

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        super.onCreateOptionsMenu(menu)
        val newApplication = menu.findItem(R.id.action_messaging)
        newApplication.isVisible = false
        // Returning false tells Android not to display the options menu at all.
        return false
    }

    @Subscribe
    fun onDownloadConfigurations(event: ConfigBundleDownloadEvent?) {
        ConfigDownloadActivity.startActivityFrom(this)
    }
}
