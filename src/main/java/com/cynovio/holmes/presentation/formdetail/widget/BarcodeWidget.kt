/*
 * A text form field for barcodes that inflates its own layout, hands that layout's input and input
 * layout to TextWidget, and wires a scan button to the bound model. Binding attaches the button's
 * click listener only when the model is a BarcodeWidgetModel. cleanUp detaches it before the
 * superclass cleanup runs.
 */
package com.cynovio.holmes.presentation.formdetail.widget

import android.content.Context
import android.support.design.widget.TextInputEditText
import android.support.design.widget.TextInputLayout
import android.support.v7.widget.AppCompatImageView
import android.util.AttributeSet
import android.widget.EditText
import com.cynovio.holmes.R
import com.cynovio.holmes.commons.ui.widget.extensions.view.inflate

class BarcodeWidget: TextWidget {

    @JvmOverloads
    constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : super(context, attrs, defStyleAttr)

    init {
        // Attaches the barcode layout as children of this view, so the findViewById lookups below
        // resolve against it.
        context.inflate(R.layout.widget_form_barcode, this, true)
    }

    override val input: EditText?
        get() = findViewById<TextInputEditText>(R.id.field_barcode_input)

    override val inputLayout: TextInputLayout?
        get() = findViewById(R.id.field_barcode_input_layout)

    private val barcodeWidgetModel: BarcodeWidgetModel?
        get() = formWidgetModel as? BarcodeWidgetModel

    override fun bindModel(model: FormWidgetModel) {
        super.bindModel(model)

        // If the bound model is not a BarcodeWidgetModel, no listener is set by this call.
        barcodeWidgetModel?.let { barcodeModel ->
            findViewById<AppCompatImageView>(R.id.btn_form_scan_barcode_end).setOnClickListener { _ ->
                barcodeModel.scanBarcodeClicked()
            }
        }
    }

    override fun cleanUp() {
        // Clearing the listener drops the lambda's reference to the bound model.
        findViewById<AppCompatImageView>(R.id.btn_form_scan_barcode_end).setOnClickListener(null)

        super.cleanUp()
    }
}
