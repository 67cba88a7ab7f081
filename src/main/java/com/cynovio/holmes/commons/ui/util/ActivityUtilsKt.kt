/*
 * Extension functions that let an AppCompatActivity replace a fragment through ActivityUtils and
 * set or query its window state.
 */
@file:JvmName("ActivityUtilsKt")

package com.cynovio.holmes.commons.ui.util

import android.support.v4.app.Fragment
import android.support.v7.app.AppCompatActivity
import android.view.WindowManager

/**
 * Helper Kotlin file with some simple facility methods.
 */


fun AppCompatActivity.addFragment(frameId: Int, fragment: Fragment, tag: String) {
    ActivityUtils.addFragment(supportFragmentManager, frameId, fragment, tag)
}


fun AppCompatActivity.enableTransparentStatusBar() {
    // Using the flag as both value and mask sets only FLAG_LAYOUT_NO_LIMITS, leaving other window
    // flags unchanged.
    window.setFlags(
            WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
            WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS)
}


fun AppCompatActivity.isVisible(): Boolean {
    return window.decorView.isShown
}
