/*
 * Implements IconHelper with the Iconics library: it can install an inflater factory so layouts
 * render icon-font glyphs, and it builds Google Material drawables tinted and sized from
 * resources.
 */
package com.cynovio.holmes.util

import android.content.Context
import android.graphics.drawable.Drawable
import android.support.annotation.ColorRes
import android.support.annotation.DimenRes
import android.view.LayoutInflater
import com.cynovio.holmes.commons.ui.widget.IconHelper
import com.mikepenz.google_material_typeface_library.GoogleMaterial
import android.support.v4.content.ContextCompat
import android.support.v4.view.LayoutInflaterCompat
import android.support.v7.app.AppCompatDelegate
import com.mikepenz.iconics.IconicsDrawable
import com.mikepenz.iconics.context.IconicsLayoutInflater2

class AndroidIconicsIconHelper(
        private val context: Context,
        private val inflater: LayoutInflater,
        private val delegate: AppCompatDelegate) : IconHelper {

    override fun enableIconFont() {
        // Wraps the AppCompat delegate so AppCompat's view substitutions still happen; only
        // layouts inflated after this call get icon glyphs.
        val iconSetFactory = IconicsLayoutInflater2(this@AndroidIconicsIconHelper.delegate)
        LayoutInflaterCompat.setFactory2(inflater, iconSetFactory)
    }

    override fun getDrawableIcon(iconName: String, @ColorRes colorRes: Int, @DimenRes sizeRes: Int): Drawable =
        IconicsDrawable(context, GoogleMaterial.Icon.valueOf("gmd_$iconName")).apply {
            this.color(ContextCompat.getColor(context, colorRes))
            this.sizePx(context.resources.getDimensionPixelSize(sizeRes))
        }
}
