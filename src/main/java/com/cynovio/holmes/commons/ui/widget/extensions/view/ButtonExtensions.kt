/*
 * Each extension places one drawable resource on one side of a Button at its intrinsic size. The 0
 * passed for the other three sides clears any drawable already there.
 */
package com.cynovio.holmes.commons.ui.widget.extensions.view

import android.support.annotation.DrawableRes
import android.widget.Button

fun Button.setDrawableRight(@DrawableRes res : Int) {
    setCompoundDrawablesWithIntrinsicBounds(0,0, res,0)
}

fun Button.setDrawableLeft(@DrawableRes res : Int) {
    setCompoundDrawablesWithIntrinsicBounds(res,0, 0,0)
}

fun Button.setDrawableTop(@DrawableRes res : Int) {
    setCompoundDrawablesWithIntrinsicBounds(0,res, 0,0)
}

fun Button.setDrawableBottom(@DrawableRes res : Int) {
    setCompoundDrawablesWithIntrinsicBounds(0,0, 0,res)
}
