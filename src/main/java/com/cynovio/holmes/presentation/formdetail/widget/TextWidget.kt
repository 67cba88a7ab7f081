/*
 * Base for text-entry form widgets. It finds a TextInputLayout and EditText by id in whatever
 * layout a subclass supplies and binds them to an EditableFormWidgetModel. bindModel copies the
 * value, label, error and disabled state into the views, then attaches three things: a watcher
 * that writes each edit back through setFormFieldValue, a focus listener that hides the keyboard,
 * and an optional max-length filter. cleanUp removes the watcher and filter added by the last
 * bind, so each rebind must be preceded by cleanUp.
 */
package com.cynovio.holmes.presentation.formdetail.widget

import android.content.Context
import android.support.design.widget.TextInputEditText
import android.support.design.widget.TextInputLayout
import android.text.Editable
import android.text.InputFilter
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.EditText

import com.cynovio.holmes.R
import com.cynovio.holmes.commons.ui.util.UIUtils
import com.cynovio.holmes.commons.ui.widget.extensions.view.TextWatcher

abstract class TextWidget @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyleAttr: Int = 0
) : FormWidget(context, attrs, defStyleAttr) {

    private var oldLengthFilter: InputFilter? = null
    private var textWatcher: TextWatcher? = null

    init {
        // The container itself takes no touch focus. With FOCUS_AFTER_DESCENDANTS, focus goes to
        // the child input first and falls back to this view only if no descendant takes it.
        isFocusableInTouchMode = false
        descendantFocusability = ViewGroup.FOCUS_AFTER_DESCENDANTS
    }

    val editableFormWidgetModel: EditableFormWidgetModel?
        get() = formWidgetModel as? EditableFormWidgetModel

    open val inputLayout: TextInputLayout?
        get() = findViewById<TextInputLayout>(R.id.field_text_input_layout)

    open val input: EditText?
        get() = findViewById<TextInputEditText>(R.id.field_text_input)

    open val lengthFilter: InputFilter?
        get() {
            // A max length of 50 gives LengthFilter(50), while a missing, zero or negative value
            // gives null and no filter is added. Each read builds a new filter object.
            return editableFormWidgetModel?.getMaxLength()?.toInt()
                    ?.takeIf { it > 0 }
                    ?.run { InputFilter.LengthFilter(this) }
        }

    private fun hideSoftKeyboard() {
        input?.let { UIUtils.hideSoftKeyboard(context, it) }
    }

    override fun bindModel(model: FormWidgetModel) {
        super.bindModel(model)

        // Text is set before the watcher is attached, so loading the stored value does not call
        // setFormFieldValue.
        editableFormWidgetModel?.let { editableFormWidgetModel ->
            input?.setText(model.value)
            inputLayout?.hint = model.label
            inputLayout?.error = editableFormWidgetModel.error
            inputLayout?.isErrorEnabled = editableFormWidgetModel.hasError
            input?.isEnabled = !editableFormWidgetModel.isDisabled

            val watcher = object : TextWatcher {
                override fun afterTextChanged(editable: Editable) {
                    editableFormWidgetModel.setFormFieldValue(editable?.toString())
                }
            }
            input?.addTextChangedListener(watcher)
            textWatcher = watcher

            input?.onFocusChangeListener = View.OnFocusChangeListener { _, hasFocus ->
                if (!hasFocus) {
                    hideSoftKeyboard()
                }
            }

            // The length filter is appended to the existing filters rather than replacing them, so
            // filters already on the input are kept.
            lengthFilter?.let { lengthFilter ->
                input?.apply {
                    filters = filters?.let { filters ->
                        filters.toMutableList().apply { add(lengthFilter) }.toTypedArray()
                    } ?: kotlin.arrayOf(lengthFilter)
                }
                // The getter returns a fresh instance each time, so this exact object is kept for
                // cleanUp to remove.
                oldLengthFilter = lengthFilter
            }
        }
    }

    override fun cleanUp() {
        // Without these removals, a rebound view would stack one more filter and watcher per bind.
        // Old watchers would also keep writing into the models they captured.
        oldLengthFilter?.let { oldLengthFilter ->
            input?.apply {
                filters = filters?.toMutableList()
                        ?.apply { remove(oldLengthFilter) }
                        ?.toTypedArray()
            }
        }
        textWatcher?.let { input?.removeTextChangedListener(it) }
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
                inputLayout?.isEnabled = event.isEnabled
                input?.isEnabled = event.isEnabled
            }
            else -> Unit
        }
    }
}
