/*
 * Form widget that shows a generated code in a field the user does not type into. Tapping the
 * generate label asks the bound RandomCodeGeneratorWidgetModel for a code, fills the field and
 * hides the label. Tapping a filled field copies its text to the clipboard. Listeners exist only
 * after bindModel has run with a matching model, and cleanUp detaches the generate listener before
 * the base cleanup.
 */
package com.cynovio.holmes.presentation.formdetail.widget

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.support.design.widget.TextInputLayout
import android.text.InputType
import android.util.AttributeSet
import android.view.inputmethod.EditorInfo.IME_ACTION_DONE
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast

import com.cynovio.holmes.R
import com.cynovio.holmes.commons.ui.widget.extensions.view.inflate
import com.cynovio.holmes.commons.ui.widget.extensions.view.setDisplayed
import com.cynovio.holmes.util.ToastManager

class RandomCodeGeneratorWidget(
        context: Context,
        attrs: AttributeSet? = null,
        defStyleAttr: Int = 0) : TextWidget(context, attrs, defStyleAttr) {
    init {
        context.inflate(R.layout.widget_form_random_code_generator, this, true)
        // TYPE_NULL gives the field no text keyboard, so codes reach it through the generate label
        // rather than typing.
        input?.inputType = InputType.TYPE_NULL
        input?.imeOptions = IME_ACTION_DONE
    }

    val generateCodeLbl: TextView
        get() = findViewById(R.id.lbl_generate_code)

    /**
     * Looked up on every access rather than cached.
     */
    override val input: EditText?
        get() = findViewById(R.id.field_edit_code)

    override val inputLayout: TextInputLayout
        get() = findViewById(R.id.field_edit_input_layout)

    /**
     * Null when no model, or a model of another type, is bound.
     */
    private val randomCodeGeneratorWidgetModel: RandomCodeGeneratorWidgetModel?
        get() = formWidgetModel as? RandomCodeGeneratorWidgetModel

    private fun bindListeners() {
        generateCodeLbl.setOnClickListener {
            val sequence = randomCodeGeneratorWidgetModel?.generateCode()
            // The label stays visible only when no code came back, for example when the field has
            // no maxLength.
            generateCodeLbl.setDisplayed(sequence.isNullOrEmpty())
            input?.setText(sequence)
        }

        input?.setOnClickListener {
            // Empty fields are not copied, and the clip description includes the field's label.
            if ((input?.text?.length ?: 0) > 0) {
                val clipboardManager = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                clipboardManager.setPrimaryClip(
                        ClipData.newPlainText("Code Generated for Field : ${randomCodeGeneratorWidgetModel?.label}",
                                input?.text.toString()))
                ToastManager.showToast(context, "Copied Code to Clipboard", Toast.LENGTH_SHORT)
            }

        }
    }

    override fun bindModel(model: FormWidgetModel) {
        super.bindModel(model)
        // Listeners are attached only for a RandomCodeGeneratorWidgetModel; any other model gets
        // just the base binding.
        val formWidgetModel = randomCodeGeneratorWidgetModel ?: return
        bindListeners()
        generateCodeLbl.setDisplayed(input?.text.toString().isEmpty())
        generateCodeLbl.isEnabled = !formWidgetModel.isDisabled
        // This combines the empty-text visibility set just above with isDisplayed, so the label
        // shows only while the widget is displayed and the field holds no code.
        generateCodeLbl.setDisplayed(formWidgetModel.isDisplayed && input?.text.toString().isEmpty())
    }

    override fun cleanUp() {
        generateCodeLbl.setOnClickListener(null)
        super.cleanUp()
    }
}
