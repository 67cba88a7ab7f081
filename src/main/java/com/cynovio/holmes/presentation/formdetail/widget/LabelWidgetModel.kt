/*
 * Model for a read-only label row, adding only a class-wide hashCode.
 */
package com.cynovio.holmes.presentation.formdetail.widget

import com.cynovio.holmes.widget.Field

class LabelWidgetModel(field: Field) : FormWidgetModel(field) {

    override fun hashCode(): Int = Companion.hashCode

    companion object {
        val hashCode = LabelWidgetModel::class.hashCode()
    }
}
