package com.cynovio.holmes.commons.ui.notification

import android.app.Activity
import android.app.Fragment
import android.content.Context
import android.support.design.widget.Snackbar
import android.view.View

import com.cynovio.holmes.commons.ParentAware

/**
 * An [InAppNotification] implementation based on the "Snackbar" concept:
 * a small message box that appears, sometimes with another control,
 * at the bottom of the layout.
 *
 * @see [InAppNotification] for more info.
 */
class SnackBarNotification : InAppNotification, ParentAware {


    private var message: String?
    private var action: Action? = null


    /**
     * Default constructor.
     *
     * @param activity The host activity.
     */
    constructor(activity: Activity) : super(activity) {
        // The message starts unset, so show() before any setMessage call displays nothing.
        message = null
    }


    /**
     * Constructor that takes a [Fragment] not from
     * the "support" library.
     *
     * @param fragment The host fragment.
     */
    constructor(fragment: Fragment) : super(fragment) {
        message = null
    }


    /**
     * Constructor that takes a [Fragment] from
     * the "support" library.
     *
     * @param fragment The host fragment.
     */
    constructor(fragment: android.support.v4.app.Fragment) : super(fragment) {
        message = null
    }


    /**
     * Default constructor.
     *
     * @param activity The host activity.
     * @param action Action that can be taken from the [Snackbar].
     */
    constructor(activity: Activity, action: Action) : super(activity) {
        this.action = action
        message = null
    }


    /**
     * Constructor that takes a [Fragment] not from
     * the "support" library.
     *
     * @param fragment The host fragment.
     * @param action Action that can be taken from the [Snackbar].
     */
    constructor(fragment: Fragment, action: Action) : super(fragment) {
        this.action = action
        message = null
    }


    /**
     * Constructor that takes a [Fragment] from
     * the "support" library.
     *
     * @param fragment The host fragment.
     * @param action Action that can be taken from the [Snackbar].
     */
    constructor(fragment: android.support.v4.app.Fragment, action: Action)
            : super(fragment) {
        this.action = action
        message = null
    }


    override fun setMessage(messageRes: Int): InAppNotification {
        // The string is resolved now, so a later configuration change does not re-translate it.
        message = getContext().getString(messageRes)

        return this
    }


    override fun show() {
        // A null or empty message yields no Snackbar, so show() then does nothing at all, action
        // included.
        val snackbar =
            if (message.isNullOrEmpty()) {
                null

            } else {
                // Anchoring on the content root lets the Snackbar find its parent without the
                // caller passing a view.
                val view = findViewById(android.R.id.content)

                Snackbar.make(view, message!!, Snackbar.LENGTH_SHORT)
            }

        // The action is only attached when a Snackbar exists; an action without a message is never
        // shown.
        if (snackbar != null && action != null) {
            snackbar.setAction(action!!.text, action?.listener)
        }

        snackbar?.show()
    }


    override fun setMessage(message: String): InAppNotification {
        this.message = message

        return this
    }


    /**
     * A facility class that represents the "action" part of a [SnackBarNotification].
     *
     * @property text The text of the action.
     * @property listener The listener callback going along with this action.
     *
     * @see [SnackBarNotification] for more info.
     */
    class Action {


        val text: String
        val listener: View.OnClickListener


        /**
         * The default constructor.
         *
         * @param textRes The string resource for the text of the action.
         * @param listener The callback to call from the action.
         * @param context The host activity. Used to set the action text.
         */
        constructor(textRes: Int, listener: View.OnClickListener, context: Context) {
            // The text is resolved once here; the context is not kept by the action.
            this.text = context.getString(textRes)
            this.listener = listener
        }


        /**
         * The default constructor.
         *
         * @param text The text for the action.
         * @param listener The callback to call from the action.
         */
        constructor(text: String, listener: View.OnClickListener) {
            this.text = text
            this.listener = listener
        }


    }


}
