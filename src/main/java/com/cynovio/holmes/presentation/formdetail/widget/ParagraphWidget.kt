/*
 * Shows a multi-line free-text field: init inflates the paragraph layout into the widget, input
 * and inputLayout look up its views by id on each access, and bindModel lets TextWidget bind
 * first.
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

class ParagraphWidget @JvmOverloads constructor(
		context: Context,
		attrs: AttributeSet? = null,
		defStyleAttr: Int = 0
) : TextWidget(context, attrs, defStyleAttr) {

	override val input: EditText? get() = findViewById<TextInputEditText>(R.id.field_paragraph_input)

	override val inputLayout: TextInputLayout? get() = findViewById(R.id.field_paragraph_input_layout)

	init {
		context.inflate(R.layout.widget_form_paragraph, this, true)
	}

	override fun bindModel(model: FormWidgetModel) {
		super.bindModel(model)
		// Applied after super.bindModel, so it has the final say over the input type.
		input?.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_MULTI_LINE
	}
}
