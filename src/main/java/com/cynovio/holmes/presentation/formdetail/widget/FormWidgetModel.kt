/*
 * Holds one form field's display state in the widget list: group and section edges, position,
 * scope and visibility. It also exposes read-only views of the field's label, rules, ids and
 * value. Visibility changes reach observers through the event Observable as show, hide or toggle
 * events.
 */
package com.cynovio.holmes.presentation.formdetail.widget

import com.cynovio.holmes.commons.logs.Logger
import com.cynovio.holmes.commons.logs.withTopic
import com.cynovio.holmes.commons.util.Observable
import com.cynovio.holmes.model.repo.FormField
import com.cynovio.holmes.task.domain.model.Rule
import com.cynovio.holmes.widget.Field
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch

abstract class FormWidgetModel(
    val formField: Field
) {

    /**
     * Setting true also sets isFirstInGroup. Setting false leaves isFirstInGroup as it was.
     */
    var isFirstInSection = false
        set(value) {
            field = value
            if (value) {
                isFirstInGroup = true
            }
        }

    open var isFirstInGroup = false

    var isLastInGroup = false

    var uiPosition: Int = 0

    var scopeId: String? = null

    val isVisibleByDefault: Boolean

    /**
     * Assigning the current value does nothing. A change is stored at once, but its ShowItem or
     * HideItem event is posted later from a coroutine launched on MainScope, not inside the
     * setter.
     */
    open var isDisplayed: Boolean = formField.isVisible
        set(value) {
            if (field == value) {
                return
            }
            field = value
            MainScope().launch {
                if (value) {
                    Logger.d((this@FormWidgetModel::class.simpleName ?: "").withTopic("field_rules"), label + " should show")
                    event.value = FormWidgetEvent.ShowItem(this@FormWidgetModel)
                } else {
                    Logger.d((this@FormWidgetModel::class.simpleName ?: "").withTopic("field_rules"), label + " should hide")
                    event.value = FormWidgetEvent.HideItem(this@FormWidgetModel)
                }
            }
        }

    /**
     * Only emits a ToggleVisibility event. isDisplayed is not changed.
     */
    fun toggleVisibility(visible: Boolean) {
        event.value = FormWidgetEvent.ToggleVisibility(visible)
    }

    val event = Observable<FormWidgetEvent>()

    init {
        isVisibleByDefault = formField.isVisible
    }

    /**
     * Non-empty help text is appended in parentheses, so label "Name" with help text "Full" gives
     * "Name (Full)". Without help text, a null label gives an empty string.
     */
    val label: String
        get() {
            val helpText = formField.helpText
            return if (helpText != null && helpText.isNotEmpty()) {
                String.format("%s (%s)", formField.label, formField.helpText)
            } else {
                formField.label.orEmpty()

            }
        }

    val mobileFieldId: Int?
        get() = (formField as FormField).mobileFieldId

    val rules: List<Rule>
        get() {
            return formField.metadata?.rules ?: emptyList()
        }

    val templateFieldId: String
        get() {
            return formField.templateFieldId ?: ""
        }

    val type: Int
        get() = formField.type

    open fun performValidation() {
    }

    /**
     * By default this is the raw field value. Subclasses may override it to return a formatted
     * form.
     */
    open val formattedValue: String?
        get() = value

    val value: String?
        get() = formField.value

}
