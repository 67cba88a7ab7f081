/*
 * Presents a choice field as a TextWidget whose input opens a popup menu of option values. Picking
 * an entry writes its title into the input text. The base text handling is pointed at this layout
 * through the input and inputLayout overrides.
 */
package com.cynovio.holmes.presentation.formdetail.widget

import android.content.Context
import android.support.design.widget.TextInputEditText
import android.support.design.widget.TextInputLayout
import android.support.v7.widget.PopupMenu
import android.util.AttributeSet
import android.view.MenuItem
import android.widget.EditText
import com.cynovio.holmes.R
import com.cynovio.holmes.commons.ui.widget.extensions.view.inflate
import com.cynovio.holmes.model.repo.Option

class ListWidget @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null,
    defStyleAttr: Int = 0) : TextWidget(context, attrs, defStyleAttr) {

    private val listWidgetModel
        get() = formWidgetModel as? ListWidgetModel

    /**
     * Overridden so that TextWidget reads and writes the list layout's input view.
     */
    override val input: EditText
        get() = findViewById<TextInputEditText>(R.id.field_list_input)

    override val inputLayout
        get() = findViewById<TextInputLayout>(R.id.field_list_input_layout)

    init {
        context.inflate(R.layout.widget_form_spinner, this, true)
    }

    override fun bindModel(model: FormWidgetModel) {
        super.bindModel(model)

        // Rebuilds the popup menu on every bind; nothing is built when the model is not a
        // ListWidgetModel.
        listWidgetModel?.let { addOptions(it.options) }
    }

    /**
     * Drops the click listener that opens the popup.
     */
    override fun cleanUp() {
        input.setOnClickListener(null)
        super.cleanUp()
    }

    private fun addOptions(options: Collection<Option>?) {
        val popup = PopupMenu(context, findViewById(R.id.field_list_input))
        // DEFAULT_VALUE is always the first entry, followed by the options in iteration order, so
        // options A and B give a three-item menu.
        popup.menu.add(DEFAULT_VALUE)
        options?.forEach {
            popup.menu.add(it.value)
        }

        val value = listWidgetModel?.value
        input.setText(value)
        popup.setOnMenuItemClickListener(object : PopupMenu.OnMenuItemClickListener {
            override fun onMenuItemClick(item: MenuItem?): Boolean {
                val input = findViewById<EditText>(R.id.field_list_input)
                // Only the displayed text changes here; returning true marks the click as handled.
                input.setText(item?.title)
                popup.dismiss()
                return true
            }
        })

        input.setOnClickListener {
           popup.show()
        }
    }

    companion object {
        const val DEFAULT_VALUE = ""
    }
}
