/*
 * Paragraph field model adding nothing to EditableFormWidgetModel except a hashCode shared by
 * every instance, taken from the class object.
 */
package com.cynovio.holmes.presentation.formdetail.widget

import com.cynovio.holmes.widget.Field

class ParagraphWidgetModel(formField: Field, editable: Boolean, taskScreen: String): EditableFormWidgetModel(formField, editable,
		taskScreen) {

	override fun hashCode(): Int {
		return hashCode
	}

	companion object {

		val hashCode = ParagraphWidgetModel::class.hashCode()
	}

}
