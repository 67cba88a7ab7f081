/*
 * Renders a form text field with a keyboard set up for email addresses, taking its input layout
 * and edit text from an inflated email layout.
 */
package com.cynovio.holmes.presentation.formdetail.widget

import android.content.Context
import android.support.design.widget.TextInputEditText
import android.support.design.widget.TextInputLayout
import android.text.InputType
import android.util.AttributeSet
import android.widget.EditText
import com.cynovio.holmes.R
import com.cynovio.holmes.commons.ui.widget.extensions.view.inflate

/**
 * An [EmailWidget] renders a text field with an email keyboard input.
 */
class EmailWidget @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : TextWidget(context, attrs, defStyleAttr) {

    /**
     * Looked up by id on each access, so this is null until init has inflated the layout.
     */
    override val inputLayout: TextInputLayout?
        get() = findViewById<TextInputLayout>(R.id.field_email_input_layout)

    override val input: EditText?
        get() = findViewById<TextInputEditText>(R.id.field_email_input)

    init {
        // Must run before the input type line, because input resolves through findViewById.
        context.inflate(R.layout.widget_form_email, this, true)

        // Combines the plain text class with the email address variation.
        input?.inputType = InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS or InputType.TYPE_CLASS_TEXT
    }
}
