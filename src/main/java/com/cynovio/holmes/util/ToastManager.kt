package com.cynovio.holmes.util

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.widget.Toast
import com.cynovio.holmes.data.source.local.SessionLocalDataSource

/**
 * [ToastManager] responsible for showing toasts.
 */
object ToastManager {

    /**
     * These constants are bit flags tested with "and"; LENGTH_SHORT (8) and LENGTH_LONG (4) do not
     * overlap the position bits 1 and 2.
     */
    const val LENGTH_SHORT = 8
    const val LENGTH_LONG = 4
    const val POSITION_CENTER = 1 shl 0
    const val POSITION_BOTTOM = 1 shl 1

    /**
     * Method to show show toast to use, based on [SessionLocalDataSource.isAppOnFocus]
     *
     * We'll only show the toast if app on focus.
     *
     * @param context the context
     * @param message the message to show in toast
     * @param flags [ToastManager.LENGTH_SHORT]
     */
    fun showToast(context: Context, message: String, flags: Int = POSITION_CENTER) {
        // Posting to the main looper lets callers on background threads show toasts safely.
        Handler(Looper.getMainLooper()).post {
            // Only the LENGTH_SHORT bit matters: any flags without it, including the default
            // POSITION_CENTER, give a long toast.
            val length = if (flags and LENGTH_SHORT != 0) Toast.LENGTH_SHORT else Toast.LENGTH_LONG
            val toast = Toast.makeText(context, message, length)
            val force = false
            showToast(toast, force, flags)
        }

    }

    /**
     * Method to show show toast to use, based on [SessionLocalDataSource.isAppOnFocus]
     *
     * We'll only show the toast if app on focus.
     *
     * @param context the context
     * @param messageRes the resource id to show in toast
     * @param flags [ToastManager.LENGTH_SHORT]
     */
    fun showToast(context: Context, messageRes: Int, flags: Int = POSITION_CENTER) {
        Handler(Looper.getMainLooper()).post {
            val length = if (flags and LENGTH_SHORT != 0) Toast.LENGTH_SHORT else Toast.LENGTH_LONG
            val toast = Toast.makeText(context, messageRes, length)
            val force = false
            showToast(toast, force, flags)
        }

    }

    /**
     * Method to show show toast to user.
     *
     * @param context the context
     * @param message the message to show in toast
     */
    fun forceShowToast(context: Context, message: String) {
        // Unlike showToast, this builds and shows the toast on the calling thread, which must have
        // a looper.
        val toast = Toast.makeText(context, message, Toast.LENGTH_LONG)
        val force = true
        // Forced toasts use the default POSITION_CENTER, so they are centered too.
        showToast(toast, force)
    }

    /**
     * Method to show show toast to user.
     *
     * @param context the context
     * @param message the message to show in toast
     * @param duration the toast duration
     */
    fun forceShowToast(context: Context, message: String, duration: Int) {
        val toast = Toast.makeText(context, message, duration)
        val force = true
        showToast(toast, force)
    }

    /**
     * Method to show show toast to user.
     *
     * @param context the context
     * @param messageRes the resource id to show in toast
     */
    fun forceShowToast(context: Context, messageRes: Int) {
        val toast = Toast.makeText(context, messageRes, Toast.LENGTH_LONG)
        val force = true
        showToast(toast, force)
    }


    /**
     * private method to show the toast.
     *
     * We need help method to be able to check for [SessionLocalDataSource.isAppOnFocus] when forcing the
     * display of toast.
     *
     * @param toast the toast
     * @param force a flag that tell if we want to force display the toast
     * @param flags [ToastManager.LENGTH_SHORT]
     */
    private fun showToast(toast: Toast, force: Boolean, flags: Int = POSITION_CENTER) {
        // Non-forced toasts are dropped silently while the app is not in focus.
        if (SessionLocalDataSource.instance.isAppOnFocus || force) {
            // Without the POSITION_CENTER bit the toast keeps the system default position;
            // POSITION_BOTTOM adds nothing.
            if (flags and POSITION_CENTER != 0) {
                toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0)
            }

            toast.show()
        }
    }
}
