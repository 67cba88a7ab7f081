/*
 * Backing model for a header row: it reads whether the field is repeatable and turns copy and
 * delete actions into FormWidgetEvent values. The paired widget observes these events and answers
 * them by opening or closing the confirmation dialog.
 */
package com.cynovio.holmes.presentation.formdetail.widget

import com.cynovio.holmes.model.repo.FormField
import com.cynovio.holmes.widget.Field

class HeaderWidgetModel(field: Field, disabled: Boolean, taskScreen: String) : EditableFormWidgetModel(field, disabled, taskScreen) {

    /**
     * Null when the field has no metadata.
     */
    var isRepeatable: Boolean? = null

    // A header always starts a new group.
    override var isFirstInGroup: Boolean
        get() = true
        set(value) {}

    init {
        isRepeatable = field.metadata?.repeatable
    }

    /**
     * Casts formField to FormField and throws ClassCastException if it is another type; the same
     * holds for deleteHeaderConfirmed.
     */
    fun copyHeaderClicked() {
        event.value = FormWidgetEvent.CopyHeaderClicked(formField as FormField)
    }

    fun deleteHeaderClicked() {
        event.value = FormWidgetEvent.ShowDeleteConfirmation
    }

    fun deleteHeaderConfirmed() {
        event.value = FormWidgetEvent.DeleteHeaderConfirmed(formField as FormField)
    }

    fun deleteHeaderCancelled() {
        event.value = FormWidgetEvent.CloseDeleteConfirmation
    }

    /**
     * Every instance returns the same class-wide value, so hashCode does not vary with field
     * content.
     */
    override fun hashCode(): Int = Companion.hashCode

    companion object {
        val hashCode = HeaderWidgetModel::class.hashCode()
    }
}
