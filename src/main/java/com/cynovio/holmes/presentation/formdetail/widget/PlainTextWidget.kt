/*
 * Plain text form widget: a TextWidget whose only addition is inflating the widget_form_edit
 * layout into itself when constructed.
 */
package com.cynovio.holmes.presentation.formdetail.widget

import android.content.Context
import android.util.AttributeSet

import com.cynovio.holmes.R
import com.cynovio.holmes.commons.ui.widget.extensions.view.inflate

class PlainTextWidget @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyleAttr: Int = 0
): TextWidget(context, attrs, defStyleAttr) {
    init {
        context.inflate(R.layout.widget_form_edit, this, true)
    }
}
