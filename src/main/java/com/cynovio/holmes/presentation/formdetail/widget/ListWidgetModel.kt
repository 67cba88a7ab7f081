/*
 * Model for a choice field that exposes the field's options to ListWidget and uses a class-wide
 * hashCode.
 */
package com.cynovio.holmes.presentation.formdetail.widget

import com.cynovio.holmes.model.repo.Option
import com.cynovio.holmes.widget.Field

class ListWidgetModel(field: Field, disabled: Boolean, taskScreen: String) : EditableFormWidgetModel(field, disabled, taskScreen) {

    /**
     * Read from formField on each access rather than stored, so it is null whenever the field has
     * no options.
     */
    val options: Collection<Option>?
        get() = formField.options

    override fun hashCode(): Int = Companion.hashCode

    companion object {
        val hashCode = ListWidgetModel::class.hashCode()
    }
}
