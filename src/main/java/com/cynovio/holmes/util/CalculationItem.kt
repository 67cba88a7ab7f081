/*
 * Holds the settings for one calculation: a formula string, how many decimal places to keep and
 * the rounding mode, assembled through a chained Builder.
 */
package com.cynovio.holmes.util

import java.math.RoundingMode

/**
 * CalculationItem represents a numeric calculation along with parameters for handling decimal places and rounding.
 */
class CalculationItem private constructor (builder: CalculationItem.Builder){

    var formula: String? = null
    var decimalPlaces: Int = 0
    var roundingMode: RoundingMode? = null

    /**
     * Copies the builder's values at construction, so later changes to the builder don't affect
     * this item.
     */
    init {
        this.formula = builder.formula
        this.decimalPlaces = builder.decimalPlaces
        this.roundingMode = builder.roundingMode
    }

    class Builder {
        var formula: String? = null
        var decimalPlaces: Int = 0
        var roundingMode: RoundingMode? = null

        fun formula(formula: String) : Builder {

            this.formula = formula

            return this
        }
        fun decimalPlaces(decimalPlaces: Int) : Builder {

            this.decimalPlaces = decimalPlaces

            return this
        }
        fun roundingMode(roundingMode: RoundingMode) : Builder {

            this.roundingMode = roundingMode

            return this
        }

        /**
         * Each call makes a new item from the builder's current values, so one builder can produce
         * several items.
         */
        fun build() : CalculationItem {

            return CalculationItem(this)
        }
    }
}
