/*
 * Lets a Snackbar take show and dismiss lambdas in one call, and returns the same Snackbar so
 * calls can be chained.
 */
package com.cynovio.holmes.commons.ui.widget.extensions.view

import android.support.design.widget.BaseTransientBottomBar
import android.support.design.widget.Snackbar

fun Snackbar.addCallbacks(showCallback: ((Snackbar?) -> Unit)? = null,
                          dismissCallback: ((Snackbar?, Int) -> Unit)? = null
) : Snackbar {
    // No callback object is registered when both lambdas are null.
    if (showCallback != null || dismissCallback != null)
        this.addCallback(object : BaseTransientBottomBar.BaseCallback<Snackbar>() {
            override fun onShown(sb: Snackbar?) {
                showCallback?.invoke(sb)
            }

            override fun onDismissed(transientBottomBar: Snackbar?, event: Int) {
                // event is the dismissal reason constant defined on BaseCallback.
                dismissCallback?.invoke(transientBottomBar, event)
            }
        })
    return this
}
