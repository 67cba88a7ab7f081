package com.cynovio.holmes.presentation.formdetail.widget

import android.text.Spanned

import com.cynovio.holmes.widget.Field

import java.util.regex.Pattern

class NumberWidgetModel(formField: Field, editable: Boolean, taskScreen: String) : EditableFormWidgetModel(formField, editable,
		taskScreen) {

	/**
	 * Up to 15 integer digits, an optional leading minus, and a dot only after at least one digit,
	 * so "-." and ".5" are rejected.
	 */
	private val PATTERN_DECIMAL = "^(?!-\\.)^(\\-)?\\d{1,15}\\.\\d{0,999}\$|^(\\-)?\\d{0,15}\$"
	private val PATTERN_NO_DECIMAL_PLACE = "^(\\-)?\\d{0,15}\$"

	// Rejects the edit (returns "") when the resulting text doesn't match the number format, otherwise keeps it (null)
	val inputFilter = { source: CharSequence, start: Int, end: Int, dest: Spanned, dstart: Int, dend: Int ->
		(dest.toString().substring(0, dstart) + source.subSequence(start, end) + dest.toString().substring(dend)).takeIf {
			!getNumberFormatPattern().matcher(it).matches()
		}?.let { "" }
	}

	fun getDecimalPlaces(): Int {
		return formField.decimalPlaces
	}

	// "999" in PATTERN_DECIMAL is the placeholder for the allowed number of decimal places
	private fun getNumberFormatPattern(): Pattern {
		return when {
			getDecimalPlaces() == 0 -> Pattern.compile(PATTERN_NO_DECIMAL_PLACE)
			else -> Pattern.compile(PATTERN_DECIMAL.replace("999", getDecimalPlaces().toString()))
		}
	}

	override fun hashCode(): Int {
		return hashCode
	}

	companion object {

		/**
		 * Every NumberWidgetModel shares one hash code, taken from the class rather than its
		 * fields.
		 */
		val hashCode = NumberWidgetModel::class.hashCode()
	}

}
