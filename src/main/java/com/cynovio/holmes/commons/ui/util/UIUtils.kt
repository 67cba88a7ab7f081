/*
 * Hides the soft keyboard and keeps a process-wide cache of asset typefaces. The top-level alias
 * takes the same arguments in reverse order.
 */
package com.cynovio.holmes.commons.ui.util

import android.content.Context
import android.graphics.Typeface
import android.view.View
import android.view.inputmethod.InputMethodManager
import java.util.Hashtable

object UIUtils {

    private val typefaces = Hashtable<String, Typeface>()

    /**
     * A null context does nothing; the keyboard is hidden through the view's window token.
     */
    fun hideSoftKeyboard(context: Context?, view: View) {
        (context?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager?)
            ?.hideSoftInputFromWindow(view.windowToken, 0)
    }

    /** The typeface of the font file [asset] in the assets, loaded once; null for no asset. */
    fun getTypeFace(context: Context, asset: String?): Typeface? {
        asset ?: return null
        // The lock makes the check and the load one step, so two threads never create the same
        // typeface twice.
        synchronized(typefaces) {
            return typefaces.getOrPut(asset) { Typeface.createFromAsset(context.assets, asset) }
        }
    }
}

fun hideSoftKeyboard(view: View, context: Context?) = UIUtils.hideSoftKeyboard(context, view)
