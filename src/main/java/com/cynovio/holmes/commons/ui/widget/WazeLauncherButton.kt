/*
 * Builds the Waze universal-link intent that the parent button launches, using coordinates when it
 * has them and a text search otherwise.
 */
package com.cynovio.holmes.commons.ui.widget

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.AttributeSet

/**
 * Navigation launcher that starts Waze (its universal link opens the store page or the web when
 * Waze is not installed).
 */
class WazeLauncherButton @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null,
                                                   defStyleAttr: Int = android.R.attr.imageButtonStyle)
    : NavigationLauncherButton(context, attrs, defStyleAttr) {

    override fun createIntent(): Intent {
        // With coordinates the target is "ll=lat,long". Otherwise the destination is URL-encoded
        // as a search, so "Main St" becomes "q=Main%20St", and a null destination gives an empty
        // "q=".
        val target = if (hasLatLong) "ll=$latitude,$longitude" else "q=" + Uri.encode(destination ?: "")
        return Intent(Intent.ACTION_VIEW, Uri.parse("https://waze.com/ul?$target&navigate=yes"))
    }
}
