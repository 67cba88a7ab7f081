/*
 * Form widget for a date field that shows the stored value in display format and has a link that
 * fills in the current date. bindModel copies the model's value, label, error and disabled state
 * into the inflated views and wires the link. cleanUp unhooks the link, and onFormWidgetEvent
 * later changes the error and enabled state.
 */
package com.cynovio.holmes.presentation.formdetail.widget

import android.content.Context
import android.support.design.widget.TextInputEditText
import android.support.design.widget.TextInputLayout
import android.util.AttributeSet
import android.widget.TextView

import com.cynovio.holmes.R
import com.cynovio.holmes.commons.ui.widget.extensions.view.inflate
import com.cynovio.holmes.util.DateTimeUtil

class DateTodayWidget @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) :
    FormWidget(context, attrs, defStyleAttr) {

    /**
     * Null when the bound model is not a DateTodayWidgetModel, and then bindModel skips all of its
     * view setup.
     */
    private val dateTodayWidgetModel get() = formWidgetModel as? DateTodayWidgetModel
    private val inputLayout get() = findViewById<TextInputLayout>(R.id.field_date_today_input_layout)
    private val input get() = findViewById<TextInputEditText>(R.id.field_date_today_input)
    private val link get() = findViewById<TextView>(R.id.lbl_get_date_today)

    init {
        // Attaches the layout to this view, so the findViewById getters above can resolve its
        // children.
        context.inflate(R.layout.widget_form_date_today, this, true)
    }

    override fun bindModel(model: FormWidgetModel) {
        super.bindModel(model)
        dateTodayWidgetModel?.let {
            // A null value clears the text instead of formatting anything.
            input?.setText(model.value?.let { value -> DateTimeUtil.toWebUiFormatNoTimeZone(value) })
            inputLayout?.hint = model.label
            inputLayout?.error = it.error
            // Error visibility follows hasError, not whether any error text is present.
            inputLayout?.isErrorEnabled = it.hasError
            input?.isEnabled = !it.isDisabled
            link?.isEnabled = !it.isDisabled
            link?.setOnClickListener {
                // Reads the model again at click time, so the click acts on whatever model is
                // bound then; setDayToday stores the date and returns the display string shown
                // here.
                input?.setText(dateTodayWidgetModel?.setDayToday())
            }
        }
    }

    override fun cleanUp() {
        // Removed before the parent cleanup so a later click cannot write into the field.
        link?.setOnClickListener(null)
        super.cleanUp()
    }

    override fun onFormWidgetEvent(event: FormWidgetEvent) {
        when (event) {
            is FormWidgetEvent.ShowError -> {
                inputLayout?.error = event.message
                inputLayout?.isErrorEnabled = true
            }

            is FormWidgetEvent.ClearError -> {
                inputLayout?.error = null
                inputLayout?.isErrorEnabled = false
            }

            is FormWidgetEvent.ToggleEnabled -> {
                // Unlike bindModel, this also toggles the input layout itself.
                inputLayout?.isEnabled = event.isEnabled
                input?.isEnabled = event.isEnabled
                link?.isEnabled = event.isEnabled
            }
            else -> Unit
        }
    }
}
