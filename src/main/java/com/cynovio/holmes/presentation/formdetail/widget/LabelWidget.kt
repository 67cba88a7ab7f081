/*
 * Shows a read-only text row by inflating the label layout and writing the model's value into its
 * text view.
 */
package com.cynovio.holmes.presentation.formdetail.widget

import android.content.Context
import android.util.AttributeSet
import android.widget.TextView
import com.cynovio.holmes.R
import com.cynovio.holmes.commons.ui.widget.extensions.view.inflate

class LabelWidget @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null,
    defStyleAttr: Int = 0) : FormWidget(context, attrs, defStyleAttr) {

    init {
        context.inflate(R.layout.widget_form_label, this, true)
    }

    override fun bindModel(model: FormWidgetModel) {
        super.bindModel(model)

        // Other model types get only the base binding.
        if (model !is LabelWidgetModel) {
            return
        }

        findViewById<TextView>(R.id.field_label_text).text = model.value
    }
}
