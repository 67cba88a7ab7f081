@file:JvmName("AlertManagerKt")

package com.cynovio.holmes.util

import android.support.v4.app.Fragment
import android.support.v7.app.AppCompatActivity

///////////////////////////////////////////////////////////////////////////
// AlertManager extensions methods
///////////////////////////////////////////////////////////////////////////
/**
 * Show a message dialog with title and message (*)
 *
 * @param title Title of the dialog
 * @param message Message of the dialog
 */
fun AppCompatActivity.showMessageDialog(title: String, message: String?) {
    // Showing a dialog on a finishing activity can throw a window-token error, so the call is
    // dropped instead.
    if (!this.isFinishing) {
        AlertManager.showMessageDialog(this, title, message)
    }
}

/**
 * Show a message dialog with title and message (*)
 *
 * @param title Title of the dialog
 * @param message Message of the dialog
 */
fun Fragment.showMessageDialog(title: String, message: String?) {
    // requireContext throws when the fragment is detached, so isAdded guards it; the message is
    // silently dropped otherwise.
    if (this.isAdded) {
        AlertManager.showMessageDialog(this.requireContext(), title, message)
    }
}
