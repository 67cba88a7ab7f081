/*
 * A click calls launch. launch tries the intent from createIntent, and when no app resolves it,
 * falls back to a geo: search with the same query. A subclass that overrides createIntent changes
 * only the first intent, because the fallback builds its own query.
 */
package com.cynovio.holmes.commons.ui.widget

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.support.v7.widget.AppCompatImageButton
import android.util.AttributeSet

/**
 * Button that starts turn-by-turn navigation to its destination: the coordinates when set,
 * otherwise the destination text.
 */
open class NavigationLauncherButton @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null,
                                                              defStyleAttr: Int = android.R.attr.imageButtonStyle)
    : AppCompatImageButton(context, attrs, defStyleAttr) {

    protected var latitude: Double? = null
    protected var longitude: Double? = null
    protected var destination: String? = null

    init {
        setOnClickListener { launch() }
    }

    fun setDestinationLatLong(latitude: Double?, longitude: Double?) {
        this.latitude = latitude
        this.longitude = longitude
    }

    fun setDestinationString(destination: String?) {
        this.destination = destination
    }

    /**
     * Both are needed; one coordinate alone falls back to the destination text.
     */
    protected val hasLatLong get() = latitude != null && longitude != null

    protected open fun createIntent(): Intent {
        // Coordinates 1.5 and 2.0 give "1.5,2.0" unencoded, while the text "Main St" is encoded to
        // "Main%20St".
        val query = if (hasLatLong) "$latitude,$longitude" else Uri.encode(destination ?: "")
        return Intent(Intent.ACTION_VIEW, Uri.parse("google.navigation:q=$query"))
    }

    fun launch() {
        // NEW_TASK is added because a view's context need not be an activity.
        val intent = createIntent().addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // Checking resolveActivity first avoids an exception when no app handles navigation; the
        // fallback catches ActivityNotFoundException instead.
        if (intent.resolveActivity(context.packageManager) != null) {
            context.startActivity(intent)
        } else {
            val query = if (hasLatLong) "$latitude,$longitude" else Uri.encode(destination ?: "")
            try {
                context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("geo:0,0?q=$query")).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            } catch (e: ActivityNotFoundException) {
                // No application can handle the destination; nothing to launch.
            }
        }
    }
}
