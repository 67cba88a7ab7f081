/*
 * A text form widget for phone numbers that inflates its layout, sets a phone keyboard type on the
 * input, and applies the model's input filters on binding. The filters come from a
 * ContactNumberWidgetModel.
 */
package com.cynovio.holmes.presentation.formdetail.widget

import android.content.Context
import android.support.design.widget.TextInputEditText
import android.support.design.widget.TextInputLayout
import android.util.AttributeSet
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import com.cynovio.holmes.R
import com.cynovio.holmes.commons.ui.widget.extensions.view.inflate

class ContactNumberWidget : TextWidget {
    @JvmOverloads
    constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : super(context, attrs, defStyleAttr)

    init {
        context.inflate(R.layout.widget_form_contact_number, this, true)

        // input resolves only after the inflate above, so this line has to stay after it.
        input?.inputType = EditorInfo.TYPE_CLASS_PHONE or EditorInfo.TYPE_NUMBER_FLAG_SIGNED
    }

    override val input: EditText?
        get() = findViewById<TextInputEditText>(R.id.field_contact_number_input)

    override val inputLayout: TextInputLayout?
        get() = findViewById(R.id.field_contact_number_input_layout)

    private val widgetModel: ContactNumberWidgetModel?
        get() = formWidgetModel as? ContactNumberWidgetModel

    override fun bindModel(model: FormWidgetModel) {
        super.bindModel(model)
        // Assigning filters replaces any the layout set, leaving only the model's
        // MobileNumberInputFilter.
        input?.filters = ( widgetModel?.filters ?: null )
    }
}
