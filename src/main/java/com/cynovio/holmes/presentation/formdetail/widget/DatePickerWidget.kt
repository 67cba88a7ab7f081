/*
 * Shows a form date field as a text input that opens a DatePickerDialog when clicked. bindModel
 * copies the DatePickerWidgetModel's value, label, error and disabled state into the views and
 * wires the click. A click hands the current text to the model's showDatePicker, which answers
 * with a ShowDatePicker event. onFormWidgetEvent handles that event by building the dialog.
 * Picking a date or pressing Clear writes both the model value and the input text.
 */
package com.cynovio.holmes.presentation.formdetail.widget

import android.app.DatePickerDialog
import android.content.Context
import android.content.DialogInterface
import android.support.design.widget.TextInputEditText
import android.support.design.widget.TextInputLayout
import android.util.AttributeSet
import android.widget.EditText
import com.cynovio.holmes.R
import com.cynovio.holmes.commons.ui.widget.extensions.view.inflate
import com.cynovio.holmes.util.DateTimeUtil
import java.util.Calendar

class DatePickerWidget @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyleAttr: Int = 0
) : FormWidget(context, attrs, defStyleAttr) {

    init {
        // Inflates the layout into this view, so the findViewById lookups below can find the input
        // and its layout.
        context.inflate(R.layout.widget_form_date_picker, this, true)
    }

    /**
     * The listener changes the given calendar in place. The month it receives is zero-based, the
     * same as Calendar.MONTH, so it is passed straight to set.
     */
    private fun createDateDialog(calendar: Calendar) =
            DatePickerDialog(
                    context,
                    DatePickerDialog.OnDateSetListener { _, year, month, dayOfMonth ->

                        calendar.set(year, month, dayOfMonth)
                        val date = calendar.time

                        getDateWidgetModel()?.setFormFieldValue(date)
                        getInput()?.setText(DateTimeUtil.toWebUiFormatNoTimezone(date))

                    },
                    calendar.get(Calendar.YEAR),
                    calendar.get(Calendar.MONTH),
                    calendar.get(Calendar.DAY_OF_MONTH)
            ).apply {
                // Replaces the negative button with Clear, which sets the model value to null and
                // empties the input.
                setButton(
                        DialogInterface.BUTTON_NEGATIVE,
                        this@DatePickerWidget.context.getString(R.string.dialog_button_clear),
                        DialogInterface.OnClickListener { dialog, which ->
                            if (which == DialogInterface.BUTTON_NEGATIVE) {
                                getDateWidgetModel()?.setFormFieldValue(null)
                                getInput()?.setText("")
                                dialog.dismiss()
                            }
                        }
                )
            }

    /**
     * The safe cast returns null for any other model type, which turns every model call here into
     * a no-op.
     */
    private fun getDateWidgetModel(): DatePickerWidgetModel? = formWidgetModel as? DatePickerWidgetModel

    private fun getInput(): EditText? = findViewById<TextInputEditText>(R.id.field_date_picker_input)

    private fun getInputLayout(): TextInputLayout? = findViewById(R.id.field_date_picker_input_layout)

    /**
     * super.bindModel runs before the model is read through formWidgetModel.
     */
    override fun bindModel(model: FormWidgetModel) {
        super.bindModel(model)

        getDateWidgetModel()?.let {

            val value = it.value
            if (value != null) {
                getInput()?.setText(DateTimeUtil.toWebUiFormatNoTimeZone(value))
            } else {
                getInput()?.setText("")
            }
            getInputLayout()?.hint = model.label
            getInputLayout()?.error = it.error
            // Error display is turned on only when the model reports an error.
            getInputLayout()?.isErrorEnabled = it.hasError

            getInput()?.isEnabled = !it.isDisabled

            getInput()?.setOnClickListener {
                // Reads the input text at click time, so the dialog opens on the date currently
                // shown.
                getDateWidgetModel()?.showDatePicker(getInput()?.text.toString())
            }

        }
    }

    override fun cleanUp() {
        // Clears the click listener before the base cleanup.
        getInput()?.setOnClickListener(null)
        super.cleanUp()
    }

    /**
     * Event types not handled below are ignored.
     */
    override fun onFormWidgetEvent(event: FormWidgetEvent) {

        if (event is FormWidgetEvent.ShowError) {
            getInputLayout()?.error = event.message
            getInputLayout()?.isErrorEnabled = true
        } else if (event is FormWidgetEvent.ClearError) {
            getInputLayout()?.error = null
            getInputLayout()?.isErrorEnabled = false
        } else if (event is FormWidgetEvent.ToggleEnabled) {
            getInputLayout()?.isEnabled = event.isEnabled
            getInput()?.isEnabled = event.isEnabled
        } else if (event is FormWidgetEvent.ShowDatePicker) {
            val dialog = createDateDialog(event.calendar)
            dialog.show()
        }
    }
}
