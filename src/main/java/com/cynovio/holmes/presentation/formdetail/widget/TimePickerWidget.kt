/*
 * A time field that opens a TimePickerDialog when the input is tapped. The tap passes the input's
 * current text to the model's showTimePicker, which emits a ShowTimePicker event carrying a
 * calendar. onFormWidgetEvent turns that event into a dialog preset to the calendar's hour and
 * minute. Picking a time stores it through setWebTimeFormat and shows the returned string, while
 * the dialog's Clear button empties the input and sets the field value to null.
 */
package com.cynovio.holmes.presentation.formdetail.widget

import android.app.TimePickerDialog
import android.content.Context
import android.content.DialogInterface
import android.support.design.widget.TextInputEditText
import android.support.design.widget.TextInputLayout
import android.util.AttributeSet
import android.widget.EditText

import com.cynovio.holmes.R
import com.cynovio.holmes.commons.ui.widget.extensions.view.inflate
import com.cynovio.holmes.commons.ui.widget.extensions.view.setDisplayed

import java.util.Calendar

class TimePickerWidget @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyleAttr: Int = 0
) : FormWidget(context, attrs, defStyleAttr) {

    private val inputLayout: TextInputLayout
        get() = findViewById<TextInputLayout>(R.id.field_edit_time_layout)

    private val input: EditText
        get() = findViewById<TextInputEditText>(R.id.field_edit_time)

    private val timeWidgetModel: TimePickerWidgetModel?
        get() = formWidgetModel as? TimePickerWidgetModel

    init {
        context.inflate(R.layout.widget_form_time, this, true)
    }

    override fun bindModel(model: FormWidgetModel) {
        super.bindModel(model)
        // Only a TimePickerWidgetModel is bound; any other model leaves the views untouched.
        timeWidgetModel?.apply {
            input.setText(formWidgetModel?.value)
            inputLayout.hint = label
            input.isEnabled = !isDisabled

            input.setOnClickListener {
                showTimePicker(input.text.toString())
            }

            input.setDisplayed(isDisplayed)
        }
    }

    override fun cleanUp() {
        // Removes the tap listener, which captured the bound model.
        input.setOnClickListener(null)
        super.cleanUp()
    }

    private fun createTimeDialog(calendar: Calendar): TimePickerDialog {
        // The calendar from showTimePicker is in UTC, so these fields read the UTC time of its
        // millis. For an empty field that is epoch 0, which opens the dialog at 00:00.
        val hourOfDay = calendar.get(Calendar.HOUR_OF_DAY)
        val minute = calendar.get(Calendar.MINUTE)

        // The final true argument puts the dialog in 24-hour mode.
        val dialog = TimePickerDialog(
                context,
                TimePickerDialog.OnTimeSetListener { view, hourOfDay, minute ->
                    timeWidgetModel?.setWebTimeFormat(hourOfDay, minute)?.let {
                        input.setText(it)
                    }
                },
                hourOfDay, minute, true
        )

        dialog.setButton(
                DialogInterface.BUTTON_NEGATIVE,
                context.getString(R.string.dialog_button_clear),
                object : DialogInterface.OnClickListener {
                    override fun onClick(dialog: DialogInterface?, which: Int) {
                        // Clearing writes null to the model rather than an empty string, while the
                        // input shows an empty string.
                        if (which == DialogInterface.BUTTON_NEGATIVE) {
                            input.setText("")
                            timeWidgetModel?.setFormFieldValue(null)
                            dialog?.dismiss()
                        }
                    }
                })

        // This sets the dialog to the time read from
        // the calendar argument above.
        calendar.run {
            dialog.updateTime(
                    get(Calendar.HOUR_OF_DAY),
                    get(Calendar.MINUTE)
            )
        }
        return dialog
    }

    override fun onFormWidgetEvent(event: FormWidgetEvent) {
        when (event) {
            is FormWidgetEvent.ShowTimePicker -> createTimeDialog(event.calendar).show()
            is FormWidgetEvent.ClearError -> {
                inputLayout.error = null
                inputLayout.isErrorEnabled = false
            }
            is FormWidgetEvent.ShowError -> {
                inputLayout.error = event.message
                inputLayout.isErrorEnabled = true
            }
            else -> Unit
        }
    }
}
