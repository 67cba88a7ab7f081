/*
 * Form widget model for a barcode field that reports scan requests and scanned values through its
 * event value.
 */
package com.cynovio.holmes.presentation.formdetail.widget

import com.cynovio.holmes.widget.Field

class BarcodeWidgetModel(field: Field,
                         required: Boolean,
                         taskScreen: String): EditableFormWidgetModel(field, required, taskScreen) {

    companion object {
        val hashCode = BarcodeWidgetModel::class.hashCode()
    }

    // All instances of this model type share the same hash code
    override fun hashCode(): Int = hashCode

    fun scanBarcodeClicked() {
        // Carries this model, so an observer can later call setValue on the same instance.
        event.value = FormWidgetEvent.ScanBarcode(this)
    }

    fun setValue(value: String) {
        // The value is stored before ItemChanged is emitted, so observers reading the field see
        // the new value.
        setFormFieldValue(value)
        event.value = FormWidgetEvent.ItemChanged
    }
}
