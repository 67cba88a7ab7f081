/*
 * A text form widget for calculation fields that supplies only its own layout and the ids of its
 * input and input layout. Binding and cleanup are inherited unchanged from TextWidget.
 */
package com.cynovio.holmes.presentation.formdetail.widget

import android.content.Context
import android.support.design.widget.TextInputEditText
import android.support.design.widget.TextInputLayout
import android.util.AttributeSet
import android.widget.EditText
import com.cynovio.holmes.R
import com.cynovio.holmes.commons.ui.widget.extensions.view.inflate

class CalculationWidget : TextWidget {

    @JvmOverloads
    constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : super(context, attrs, defStyleAttr)

    init {
        // Adds the calculation layout as children of this view, so the input getters can find
        // their views.
        context.inflate(R.layout.widget_form_calculation, this, true)
    }

    override val input: EditText?
        get() = findViewById<TextInputEditText>(R.id.field_calculation_input)

    override val inputLayout: TextInputLayout?
        get() = findViewById(R.id.field_calculation_input_layout)
}
