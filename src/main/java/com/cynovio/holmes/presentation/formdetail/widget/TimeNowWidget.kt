/*
 * A time field with a link that stamps the current time. It inflates its own layout, and bindModel
 * copies the label, value, disabled and displayed state from a TimeNowWidgetModel into the input
 * and the link. Clicking the link asks the model for the current formatted time, which the model
 * also stores as the field value, and shows it in the input. ShowError and ClearError events
 * update the error on the layout.
 */
package com.cynovio.holmes.presentation.formdetail.widget

import android.content.Context
import android.support.design.widget.TextInputEditText
import android.support.design.widget.TextInputLayout
import android.util.AttributeSet
import android.widget.EditText
import android.widget.TextView

import com.cynovio.holmes.R
import com.cynovio.holmes.commons.ui.widget.extensions.view.inflate
import com.cynovio.holmes.commons.ui.widget.extensions.view.setDisplayed

class TimeNowWidget @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyleAttr: Int = 0
) : FormWidget(context, attrs, defStyleAttr) {

    private val inputLayout: TextInputLayout
        get() = findViewById<TextInputLayout>(R.id.field_edit_time_layout)

    private val input: EditText
        get() = findViewById<TextInputEditText>(R.id.field_edit_time)

    private val link: TextView
        get() = findViewById(R.id.lbl_get_time_now)

    private val timeNowWidgetModel: TimeNowWidgetModel?
        get() = formWidgetModel as? TimeNowWidgetModel

    init {
        context.inflate(R.layout.widget_form_time_now, this, true)
    }

    override fun bindModel(model: FormWidgetModel) {
        super.bindModel(model)
        // Nothing is bound when the model is not a TimeNowWidgetModel.
        timeNowWidgetModel?.apply {
            inputLayout.hint = label
            // A null value clears the current text.
            input.setText(value)
            input.isEnabled = !isDisabled
            link.isEnabled = !isDisabled
            input.setDisplayed(isDisplayed)
            link.setDisplayed(isDisplayed)

            // The listener captures this model, so cleanUp clears it before the view is bound to
            // another one.
            link.setOnClickListener {
                input.setText(setTimeNow())
            }
        }
    }

    override fun cleanUp() {
        link.setOnClickListener(null)
        super.cleanUp()
    }

    override fun onFormWidgetEvent(event: FormWidgetEvent) {
        when (event) {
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
