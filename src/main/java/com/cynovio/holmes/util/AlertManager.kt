/*
 * Builds AlertDialogs for plain messages, OK/Cancel and Yes/No choices, and lists of Content
 * messages, and plays the default notification sound. Only newDialog returns its dialog unshown,
 * so a caller can add a view before show(); the other builders show theirs at once.
 */
package com.cynovio.holmes.util

import android.content.Context
import android.content.DialogInterface
import android.media.RingtoneManager
import android.support.v7.app.AlertDialog

/**
 * Message, confirmation and option dialogs, and the success sound.
 */
object AlertManager {

    enum class Type { Error, Confirmation, Success }

    class Content {
        var type: Type = Type.Error
        /**
         * Null messages are dropped when contents are joined into one dialog text.
         */
        var message: String? = null
    }

    /**
     * Button texts are passed as strings, and one listener may serve both buttons and tell them
     * apart by the button code.
     */
    fun newDialog(context: Context, title: String?, message: String?,
                  positiveText: String, positiveListener: DialogInterface.OnClickListener?,
                  negativeText: String, negativeListener: DialogInterface.OnClickListener?): AlertDialog =
        AlertDialog.Builder(context)
            .setTitle(title)
            .setMessage(message)
            .setPositiveButton(positiveText, positiveListener)
            .setNegativeButton(negativeText, negativeListener)
            .create()

    fun showMessageDialog(context: Context?, title: String, message: String?) {
        // A null context returns without showing anything.
        AlertDialog.Builder(context ?: return)
            .setTitle(title)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, null)
            .show()
    }

    /**
     * onConfirm runs only on OK; Cancel just closes the dialog.
     */
    fun showConfirmationDialog(context: Context, title: String, message: String, onConfirm: () -> Unit) {
        AlertDialog.Builder(context)
            .setTitle(title)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok) { _, _ -> onConfirm() }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    /**
     * Only the Yes button has a listener; No just closes the dialog.
     */
    fun showOptionsDialog(context: Context, title: String, message: String, onYes: DialogInterface.OnClickListener) {
        AlertDialog.Builder(context)
            .setTitle(title)
            .setMessage(message)
            .setPositiveButton(android.R.string.yes, onYes)
            .setNegativeButton(android.R.string.no, null)
            .show()
    }

    /** The contents' messages one per line; the listener gets the neutral button. */
    fun showCustomMessageDialog(context: Context, title: String?, contents: List<Content>,
                                listener: (DialogInterface, Int) -> Unit) {
        AlertDialog.Builder(context)
            .setTitle(title)
            .setMessage(contents.mapNotNull { it.message }.joinToString("\n"))
            .setNeutralButton(android.R.string.ok, listener)
            .show()
    }

    /**
     * Adapts a no-argument callback to the neutral button's listener.
     */
    fun showCustomMessageDialog(context: Context, title: String?, contents: List<Content>, onDismiss: () -> Unit) =
        showCustomMessageDialog(context, title, contents) { _, _ -> onDismiss() }

    /** The listener gets the positive and the negative button. */
    fun showCustomConfirmationDialog(context: Context, title: String?, contents: List<Content>,
                                     listener: (DialogInterface, Int) -> Unit) {
        // Both buttons call the same listener, which tells them apart by the button code it
        // receives.
        AlertDialog.Builder(context)
            .setTitle(title)
            .setMessage(contents.mapNotNull { it.message }.joinToString("\n"))
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .show()
    }

    fun playSuccessNotificationSound(context: Context) {
        // getRingtone may return null, and then nothing plays.
        RingtoneManager.getRingtone(context, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))?.play()
    }
}
