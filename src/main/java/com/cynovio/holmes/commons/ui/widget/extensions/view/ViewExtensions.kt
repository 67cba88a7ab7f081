/*
 * Adds Context and View helpers for inflating layouts, finding the hosting Activity and toggling
 * visibility.
 */
package com.cynovio.holmes.commons.ui.widget.extensions.view

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.support.annotation.LayoutRes
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

/**
 * Returns root when attachToRoot is true, else the inflated view; with attachToRoot false, root
 * only provides layout params.
 */
fun Context.inflate(@LayoutRes layoutRes: Int,
                                         root: ViewGroup,
                                         attachToRoot: Boolean = false): View {
        return LayoutInflater.from(this).inflate(layoutRes, root, attachToRoot)
}

val View.activity: Activity?
    get() {
        var context = this.getContext()
        // Unwraps baseContext layer by layer until an Activity appears; a chain ending in a plain
        // Context returns null.
        while (context is ContextWrapper) {
            if (context is Activity) {
                return context
            }
            context = context.baseContext
        }
        return null
    }

var View.isDisplayed: Boolean
    get() = this.visibility == View.VISIBLE
    set(value) {
        // Setting false gives GONE, so the view also frees its layout space; the getter reports
        // INVISIBLE views as not displayed too.
        this.visibility = if (value) View.VISIBLE else View.GONE
    }

/**
 * The JvmName renames here avoid JVM signature clashes with the accessors generated for the
 * activity, isDisplayed and displayed properties.
 */
@JvmName("activityOf")
fun View.getActivity(): Activity? = activity

@JvmName("display")
fun View.setDisplayed(displayed: Boolean) {
    isDisplayed = displayed
}

var View.displayed: Boolean
    get() = isDisplayed
    @JvmName("setDisplayedValue")
    set(value) {
        isDisplayed = value
    }
