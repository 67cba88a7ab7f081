/*
 * Shows one form field as a date input and a time input, each of which opens a picker dialog when
 * tapped, and writes the combined value back to the bound DateTimeWidgetModel. bindModel fills
 * both inputs from the model, sets click listeners that ask the model to post ShowDatePicker or
 * ShowTimePicker events, and attaches two TextWatchers. onFormWidgetEvent receives those events
 * and builds the dialogs, or sets and clears the error labels. Setting a date then asks for the
 * time picker, so the two dialogs run one after the other. Each watcher fills the other input with
 * a default when that input is empty, and pushes "date, separator, time" into the model.
 */
package com.cynovio.holmes.presentation.formdetail.widget

import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.Context
import android.content.DialogInterface
import android.support.design.widget.TextInputEditText
import android.support.design.widget.TextInputLayout
import android.text.Editable
import android.text.TextWatcher
import android.util.AttributeSet
import android.view.View
import android.widget.DatePicker
import android.widget.EditText
import android.widget.TimePicker

import com.cynovio.holmes.R
import com.cynovio.holmes.commons.ui.widget.extensions.view.inflate
import com.cynovio.holmes.commons.util.GsonUtil
import com.cynovio.holmes.commons.util.HolmesPreferences
import com.cynovio.holmes.util.DateTimeUtil

import java.util.Calendar

import org.joda.time.LocalDate as n_2
import org.joda.time.chrono.ISOChronology as p_2

class DateTimeWidget(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FormWidget(context, attrs, defStyleAttr) {

    /**
     * Views are looked up by id on every access, so these getters only resolve after init has
     * inflated the layout.
     */
    private val inputDate get() = findViewById<TextInputEditText>(R.id.field_edit_date)

    private val inputLayoutDate get() = findViewById<TextInputLayout>(R.id.field_edit_date_layout)

    private val inputLayoutTime get() = findViewById<TextInputLayout>(R.id.field_edit_time_layout)

    private val inputTime get() = findViewById<TextInputEditText>(R.id.field_edit_time)

    /**
     * Inflating with attachToRoot true makes the layout's inputs children of this view, which is
     * where the findViewById getters search.
     */
    init {
        context.inflate(R.layout.widget_form_date_time, this, true)
    }

    /**
     * Casts the bound model with as, so binding a model of another type makes this getter throw.
     */
    private val dateTimeWidgetModel: DateTimeWidgetModel?
        get() = formWidgetModel as DateTimeWidgetModel

    /**
     * Kept so that bindModel can remove the previous watchers before it adds new ones; otherwise
     * each rebind would stack another watcher on the same input.
     */
    private var dateTextWatcher: TextWatcher? = null

    private var timeTextWatcher: TextWatcher? = null

    /**
     * Opens at the calendar's year, zero-based month and day, and changes that same calendar when
     * a date is set.
     */
    private fun createDateDialog(calendar: Calendar): DatePickerDialog {
        val year = calendar.get(Calendar.YEAR)
        val month = calendar.get(Calendar.MONTH)
        val day = calendar.get(Calendar.DAY_OF_MONTH)
        val datePickerDialog = DatePickerDialog(
            context,
            object : DatePickerDialog.OnDateSetListener {
                override fun onDateSet(datePicker: DatePicker, year: Int, month: Int, day: Int) {
                    // Only year, month and day are replaced, so the calendar keeps its time-of-day
                    // fields.
                    calendar.set(year, month, day)
                    val resultDate = calendar.time

                    // if a date set then set the date edit text
                    // and open the time picker
                    inputDate.setText(DateTimeUtil.toWebUiFormatNoTimezone(resultDate))
                    // By now setText has already run the date watcher, which stored the new date
                    // in the model; the model then turns the time text into a calendar and posts
                    // ShowTimePicker.
                    dateTimeWidgetModel?.showTimePicker(inputTime.text.toString())
                }
            },
            year,
            month,
            day
        )
        // Replaces the negative button with a Clear action.
        datePickerDialog.setButton(DialogInterface.BUTTON_NEGATIVE, context.getString(R.string.dialog_button_clear),
            object : DialogInterface.OnClickListener {
                override fun onClick(dialog: DialogInterface, which: Int) {
                if (which == DialogInterface.BUTTON_NEGATIVE) {
                    // The model is set to null first, then setText("") runs the date watcher,
                    // whose empty-date branch sets the value to HolmesPreferences.EMPTY_STRING and
                    // clears any time text as well.
                    dateTimeWidgetModel?.setFormFieldValue(null)
                    inputDate.setText("")
                    dialog.dismiss()
                }
                }
        })
        return datePickerDialog
    }

    /**
     * The final true argument of the constructor makes the dialog use 24-hour mode.
     */
    private fun createTimeDialog(calendar: Calendar): TimePickerDialog {
        var hour = calendar.get(Calendar.HOUR_OF_DAY)
        val minute = calendar.get(Calendar.MINUTE)
        val timePickerDialog = TimePickerDialog(
            context,
            object : TimePickerDialog.OnTimeSetListener {
                override fun onTimeSet(view: TimePicker, hourOfDay: Int, minute: Int) {
                    // The model formats the picked hour and minute; setting the text runs the time
                    // watcher, which stores the date and the time in the model.
                    val result = dateTimeWidgetModel?.setWebTimeFormat(hourOfDay, minute)
                    result?.let { inputTime.setText(result) }
                }
            },
            hour, minute, true)
        timePickerDialog.setButton(DialogInterface.BUTTON_NEGATIVE, context.getString(R.string.dialog_button_clear),
            object : DialogInterface.OnClickListener {
                override fun onClick(dialog: DialogInterface, which: Int) {
                if (which == DialogInterface.BUTTON_NEGATIVE) {
                    inputTime.setText("")
                    dateTimeWidgetModel?.setFormFieldValue(null)
                    dialog.dismiss()
                }
                }
        })

        // The dialog is then moved to the device's current hour and minute, so where it opens
        // comes from Calendar.getInstance() and not from the calendar argument.
        val currentDateTime = Calendar.getInstance()
        hour = currentDateTime.get(Calendar.HOUR_OF_DAY)
        val min = currentDateTime.get(Calendar.MINUTE)

        timePickerDialog.updateTime(hour, min)

        return timePickerDialog
    }

    /**
     * The message is a JSON object like the one validate builds, with optional "date" and "time"
     * keys; each layout shows its own message, or clears its error when its key is absent.
     * Example: a message with only "time" marks just the time input. If parsing gives null, both
     * errors are cleared.
     */
    private fun showError(message: String) {
        val errorMessage = GsonUtil.fromJsonMap(message)
        val dateMessage = errorMessage?.get("date")
        val timeMessage = errorMessage?.get("time")
        if (dateMessage != null) {
            inputLayoutDate.error = dateMessage
            inputLayoutDate.isErrorEnabled = true
        } else {
            inputLayoutDate.error = null
            inputLayoutDate.isErrorEnabled = false
        }

        if (timeMessage != null) {
            inputLayoutTime.isErrorEnabled = true
            inputLayoutTime.error = timeMessage
        } else {
            inputLayoutTime.isErrorEnabled = false
            inputLayoutTime.error = null
        }
    }

    /**
     * Old watchers are removed before the inputs are filled from the new model, and new ones are
     * added only at the end, so filling the inputs does not write back into the model.
     */
    override fun bindModel(model: FormWidgetModel) {
        super.bindModel(model)
        dateTextWatcher?.let { inputDate.removeTextChangedListener(it) }
        timeTextWatcher?.let { inputTime.removeTextChangedListener(it) }
        dateTextWatcher = null
        timeTextWatcher = null
        dateTimeWidgetModel?.run {
            // listen to the time for event to open time picker dialog
            inputTime.setOnClickListener(object : OnClickListener {
                override fun onClick(v: View) {
                    showTimePicker(inputTime.text.toString())
                }
            })

            // listen to the date for event to open date picker dialog
            inputDate.setOnClickListener(object : OnClickListener {
                override fun onClick(v: View) {
                    showDatePicker(inputDate.text.toString())
                }
            })

            // A disabled EditText gets no clicks, so a disabled field also loses access to both
            // pickers.
            inputTime.isEnabled = !isDisabled
            inputDate.isEnabled = !isDisabled

            val timeStr = timeValue
            val dateStr = dateValue

            if (timeStr != null) {
                inputTime.setText(timeStr)
            } else {
                inputTime.setText("")
            }

            if (dateStr != null) {
                inputDate.setText(dateStr)
            } else {
                inputDate.setText("")
            }
            // The hints are the model label plus a fixed " - Date" or " - Time" suffix.
            inputLayoutDate.hint = "${model.label} - Date"
            inputLayoutTime.hint = "${model.label} - Time"

            // true makes the default time that the date watcher fills in use 24-hour format.
            dateTextWatcher = DateInputTextChangeListener(true, inputTime).also { inputDate.addTextChangedListener(it) }
            timeTextWatcher = TimeInputTextChangeListener(inputDate).also { inputTime.addTextChangedListener(it) }
        }
    }

    /**
     * Removes only the click listeners; the text watchers stay attached until the next bindModel
     * removes them.
     */
    override fun cleanUp() {
        inputTime.setOnClickListener(null)
        inputDate.setOnClickListener(null)
        super.cleanUp()
    }

    /**
     * The two picker events come from the model's showDatePicker and showTimePicker and carry the
     * calendar that each dialog is built from.
     */
    override fun onFormWidgetEvent(event: FormWidgetEvent) {
        if (event is FormWidgetEvent.ClearError) {
            inputLayoutDate.isErrorEnabled = false
            inputLayoutDate.error = null

            inputLayoutTime.isErrorEnabled = false
            inputLayoutTime.error = null
        } else if (event is FormWidgetEvent.ShowError) {
            showError(event.message)
        } else if (event is FormWidgetEvent.ShowDatePicker) {
            createDateDialog(event.calendar).show()
        } else if (event is FormWidgetEvent.ShowTimePicker) {
            createTimeDialog(event.calendar).show()
        }
    }

    /**
     * Watches the time input and builds the model value from its text plus the date input, filling
     * in today's date when the date input is empty.
     */
    inner class TimeInputTextChangeListener(private val date: EditText): TextWatcher {
        private var autoSetDate = false
        private var dateValue: String? = null
        override fun afterTextChanged(s: Editable) {
            // onTextChanged works out autoSetDate again on every change; setting the date text
            // here runs the date watcher in turn.
            if (autoSetDate) {
                date.setText(dateValue)
            }
        }

        override fun beforeTextChanged(
            s: CharSequence,
            start: Int,
            count: Int,
            after: Int
        ) {

        }

        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
            val dateStr = date.text.toString()
            val timeStr = s.toString()
            autoSetDate = false
            // Example: the date is empty and the user picks 09:30, so dateValue becomes today's
            // date in UI format, and the model gets today in DB format, the separator and "09:30".
            if (dateStr.isEmpty() && timeStr.isNotEmpty()) {
                autoSetDate = true
                // today's date
                val today = n_2(System.currentTimeMillis(), p_2.getInstance())
                dateValue = DateTimeUtil.toWebUiFormatNoTimezone(today)
            }

            // Clearing the time clears the model value, and when a date is shown, afterTextChanged
            // clears the date text as well.
            if(timeStr.isEmpty()) {
                autoSetDate = dateStr.isNotEmpty()
                dateValue = HolmesPreferences.EMPTY_STRING
                dateTimeWidgetModel?.setFormFieldValue(HolmesPreferences.EMPTY_STRING)
                return
            }

            // An auto-filled date comes from dateValue because the date input is still empty
            // during onTextChanged; like typed text, it is converted from UI format to DB format.
            val dateValueToUse = if (autoSetDate) {
                dateValue?.let { DateTimeUtil.toWebDBFormatNoTimezone(it) }
            } else {
                DateTimeUtil.toWebDBFormatNoTimezone(dateStr)
            }

            dateTimeWidgetModel?.setFormFieldValue(
                "$dateValueToUse${DateTimeUtil.DATE_TIME_TOKEN_SEPARATOR}$timeStr"
            )
        }
    }

    /**
     * Works like the time watcher but for the date input; when the time input is empty it fills in
     * the time that toTimeFormatFromSeconds gives for zero seconds.
     */
    inner class DateInputTextChangeListener(
        private val isMilitaryTime: Boolean,
        private val time: EditText
    ) : TextWatcher {
        /**
         * Unlike the time watcher, this flag is reset in afterTextChanged, since onTextChanged
         * only ever sets it.
         */
        private var autoSetTime: Boolean = false
        private var timeValue: String? = null
        override fun afterTextChanged(s: Editable) {
            if (autoSetTime) {
                autoSetTime = false
                time.setText(timeValue)
            }
        }

        override fun beforeTextChanged(
            s: CharSequence,
            start: Int,
            count: Int,
            after: Int
        ) {
        }

        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
            val timeStr = time.text.toString()
            val dateStr = s.toString()

            // While auto-filling, the model first gets the date with an empty time;
            // afterTextChanged then sets the time text, and the time watcher rewrites the model
            // with date and default time.
            if (timeStr.isEmpty() && dateStr.isNotEmpty()) {
                autoSetTime = true
                val defaultTime = DateTimeUtil.toTimeFormatFromSeconds(0, isMilitaryTime)
                timeValue = defaultTime
            }

            if(dateStr.isEmpty()) {
                autoSetTime = timeStr.isNotEmpty()
                timeValue = HolmesPreferences.EMPTY_STRING
                dateTimeWidgetModel?.setFormFieldValue(HolmesPreferences.EMPTY_STRING)
                return
            }

            // The date text is in UI format and is converted to DB format before it is joined with
            // the time.
            val dateValue = DateTimeUtil.toWebDBFormatNoTimezone(dateStr)
            dateTimeWidgetModel?.setFormFieldValue(
                "$dateValue${DateTimeUtil.DATE_TIME_TOKEN_SEPARATOR}$timeStr"
            )
        }

    }

}
