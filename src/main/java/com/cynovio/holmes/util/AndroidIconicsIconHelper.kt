package com.cynovio.holmes.util

import android.content.Context
import android.graphics.drawable.Drawable
import android.support.annotation.ColorRes
import android.support.annotation.DimenRes
import android.view.LayoutInflater
import com.cynovio.holmes.commons.ui.widget.IconHelper
import com.mikepenz.google_material_typeface_library.GoogleMaterial
import j.b.e.b.a_2
import j.b.e.j.e
import j.b.f.a.j_2
import k.k.c.b
import k.k.c.c.c_2

class AndroidIconicsIconHelper(
        private val context: Context,
        private val inflater: LayoutInflater,
        private val delegate: j_2) : IconHelper {

    override fun enableIconFont() {
        // The font factory wraps the delegate and is installed on this inflater, so only views
        // inflated through it get icon-font support.
        val iconSetFactory = c_2(this@AndroidIconicsIconHelper.delegate)
        e.c.a(inflater, iconSetFactory)
    }

    override fun getDrawableIcon(iconName: String, @ColorRes colorRes: Int, @DimenRes sizeRes: Int): Drawable =
        b(context, GoogleMaterial.a_2.valueOf("gmd_$iconName")).apply {
            this.b(a_2.b(this.a, colorRes))
            this.k(this.a.resources.getDimensionPixelSize(sizeRes))
        }
}
