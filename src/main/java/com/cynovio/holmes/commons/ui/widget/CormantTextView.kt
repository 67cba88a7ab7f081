/*
 * Text view whose typeface comes from the customFont XML attribute, read by the attribute-taking
 * constructors and passed to the public setCustomFont, which code can also call later;
 * UIUtils.getTypeFace resolves the name.
 */
package com.cynovio.holmes.commons.ui.widget

import android.content.Context
import android.util.AttributeSet
import com.cynovio.holmes.commons.ui.R
import com.cynovio.holmes.commons.ui.util.UIUtils

/*
* Custom text view to allow the use of custom fonts
* */
class CormantTextView : android.support.v7.widget.AppCompatTextView {
    constructor(context: Context) : super(context)

    /*
    * Set a custom font defined in xml for the text view
    * */
    private fun setCustomFont(context: Context, attrs: AttributeSet) {
        val typedArray = context.obtainStyledAttributes(attrs, R.styleable.CormantTextView)
        val customFont = typedArray.getString(R.styleable.CormantTextView_customFont)
        setCustomFont(context, customFont)
        // The font string has already been read, so the TypedArray can go back to the system pool
        // here.
        typedArray.recycle()
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        setCustomFont(context, attrs)
    }

    /**
     * Always returns true; whatever typeface UIUtils.getTypeFace gives is assigned as is.
     */
    fun setCustomFont(ctx: Context, asset: String?): Boolean {
        typeface = UIUtils.getTypeFace(ctx, asset)

        return true
    }

    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle) {
        setCustomFont(context, attrs)
    }
}
