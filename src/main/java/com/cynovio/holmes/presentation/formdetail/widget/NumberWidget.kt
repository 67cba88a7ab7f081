/*
 * Inflates a numeric text field; binding a model sets the keyboard from its decimal places and
 * installs a filter that lets that model's inputFilter accept or reject each edit.
 */
package com.cynovio.holmes.presentation.formdetail.widget

import android.content.Context
import android.support.design.widget.TextInputEditText
import android.support.design.widget.TextInputLayout
import android.text.InputFilter
import android.text.InputType
import android.text.Spanned
import android.util.AttributeSet
import android.widget.EditText

import com.cynovio.holmes.R
import com.cynovio.holmes.commons.broadcast.event.EventBusFactory
import com.cynovio.holmes.commons.ui.widget.extensions.view.inflate

class NumberWidget @JvmOverloads constructor(
		context: Context,
		attrs: AttributeSet? = null,
		defStyleAttr: Int = 0
) : TextWidget(context, attrs, defStyleAttr) {

	val eventBus = EventBusFactory.instance.eventBus

	override val input: EditText? get() = findViewById<TextInputEditText>(R.id.field_number_input)

	override val inputLayout: TextInputLayout? get() = findViewById(R.id.field_number_input_layout)

	init {
		context.inflate(R.layout.widget_form_number, this, true)
	}

	override fun bindModel(model: FormWidgetModel) {
		super.bindModel(model)
		// Any model other than NumberWidgetModel leaves input type and filters unchanged here.
		numberWidgetModel?.let { widget ->
			when (widget.getDecimalPlaces()) {
				// Zero decimal places gives a signed integer keyboard; other counts add the
				// decimal point.
				0 -> input?.inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_SIGNED
				else -> input?.inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL or InputType.TYPE_NUMBER_FLAG_SIGNED
			}
			// This replaces any filters already on the field.
			input?.filters = arrayOf<InputFilter>(InputDecimalPlacesFilter())
		}

	}

	private val numberWidgetModel: NumberWidgetModel?
		get() = formWidgetModel as? NumberWidgetModel

	inner class InputDecimalPlacesFilter : InputFilter {
		override fun filter(source: CharSequence, start: Int, end: Int, dest: Spanned, dstart: Int, dend: Int): CharSequence? {
			// Returning "" drops an edit, e.g. typing 5 after 12.34 with two decimal places; null
			// keeps it, as when no NumberWidgetModel is bound.
			return numberWidgetModel?.inputFilter?.invoke(source, start, end, dest, dstart, dend)
		}
	}

}
