package com.cynovio.holmes.commons.ui.widget

import android.graphics.drawable.Drawable

/*
* Abstraction over the library used for the app icons.
* */
interface IconHelper {
    /*
    * Creates a drawable object for the given icon name, dimensions and color
    * */
    fun getDrawableIcon(iconName: String, dimen: Int, color: Int): Drawable

    /*
    *  Enables the icon font
    * */
    fun enableIconFont()
}
