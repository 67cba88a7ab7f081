/*
 * Extension helpers for activities and fragments. One lets the window draw under the system bars,
 * one gives a shortcut to the root content view, and the others open a URL in a browser, showing a
 * toast when no app can handle it.
 */
package com.cynovio.holmes.commons.ui.activity.extensions

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentActivity
import android.support.v7.app.AppCompatActivity
import android.view.View
import android.view.WindowManager
import android.widget.Toast

fun AppCompatActivity.enableTransparentStatusBar() {
    // FLAG_LAYOUT_NO_LIMITS lets the window extend past the screen bounds, so content draws under
    // the status bar.
    window.setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
            WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS)
}

/**
 * android.R.id.content is the container that holds the view passed to setContentView.
 */
val FragmentActivity.android_content get() = findViewById<View>(android.R.id.content)

fun AppCompatActivity.launchBrowserWith(url: String) {
    try {
        // Uri.parse does not validate the URL; if no app handles it, the user sees the toast
        // instead.
        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
    } catch (e: ActivityNotFoundException) {
        Toast.makeText(this, "Please install a browser", Toast.LENGTH_LONG).show()
    }
}

fun Fragment.launchBrowserWith(url: String) {
    try {
        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
    } catch (e: ActivityNotFoundException) {
        // The toast uses the fragment's host activity as its context.
        Toast.makeText(activity, "Please install a browser", Toast.LENGTH_LONG).show()
    }
}
