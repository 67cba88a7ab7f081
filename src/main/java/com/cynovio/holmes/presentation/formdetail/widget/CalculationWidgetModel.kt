package com.cynovio.holmes.presentation.formdetail.widget

import com.cynovio.holmes.widget.Field

class CalculationWidgetModel(field: Field,
                             taskScreen: String): EditableFormWidgetModel(field, false, taskScreen) {

    companion object {
        /**
         * Class-based hash shared by all instances, independent of field or value.
         */
        val hashCode = CalculationWidgetModel::class.hashCode()
    }

    val weight: Int
        get() = formField.weight

    // All instances of this model type share the same hash code
    override fun hashCode(): Int = hashCode
}
