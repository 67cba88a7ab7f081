package com.cynovio.holmes.util

import android.content.Context
import com.cynovio.holmes.R
import com.cynovio.holmes.commons.logs.Logger
import formula.Expression
import formula.ExpressionNode
import formula.ExpressionNode.Operator
import formula.ExpressionNode.Type
import java.math.BigDecimal
import java.text.MessageFormat

/**
 * CalculationUtil provide logic for performing calculations.
 */
object CalculationUtil {

    private val TAG = CalculationUtil::class.java.simpleName

    // To limit results in meaningful numerical range. We can represent numbers larger,
    // but don't expect users to enter values that will create scientific notation.
    private val VALUE_MAX_AS_STRING = "999999999999999.999999999999999"
    /**
     * Scale 15 with ROUND_UNNECESSARY is exact because the literal has exactly 15 fractional
     * digits.
     */
    private val VALUE_MAX_RESULT = BigDecimal(VALUE_MAX_AS_STRING).setScale(15, BigDecimal.ROUND_UNNECESSARY)

    /**
     * Converts a string to decimal.

     * @param value string representation of a number
     * *
     * @return decimal
     */
    fun convertStringToDecimal(value: String): BigDecimal {

        // Empty string represents a value of zero
        val result: BigDecimal
        if (value.isEmpty()) {
            // Note that zero keeps scale 0 here, unlike the scale-15 values from non-empty input.
            result = BigDecimal(0)
        } else {
            // ROUND_UNNECESSARY throws ArithmeticException if the input has more than 15
            // fractional digits; non-numeric text throws NumberFormatException.
            result = BigDecimal(value).setScale(15, BigDecimal.ROUND_UNNECESSARY)
        }

        return result
    }

    /**
     * Perform a calculation.

     * @param context    context
     * *
     * @param calculationItem calculation item containing a formula representing a numeric equation.
     * *
     * @param variables  key-value map containing all the variables of the equation (user input) with their value.
     * *
     * @return value represented as a string
     */
    fun performCalculation(context: Context, calculationItem: CalculationItem, variables: Map<String, BigDecimal>): String {

        val result: String

        try {
            Logger.d(TAG, MessageFormat.format("Start performing calculation with formula = {0}, variables = {1} ",
                    calculationItem.formula, variables.toString()))

            // Parse and calculate to get a BigDecimal result
            val expression = Expression(calculationItem.formula)
            val retrieved = expression.parse()
            // A bare operand is wrapped in a no-op arithmetic node so evaluation always goes
            // through the same call.
            val parsed: ExpressionNode = if (retrieved is ExpressionNode) {
                retrieved
            } else {
                ExpressionNode(Type.ARITHMETIC, Operator.NOP, retrieved, null)
            }
            // A null roundingMode or a result needing rounding under UNNECESSARY throws here and
            // falls into the catch below.
            val decimalResult = parsed.evaluate(variables).setScale(calculationItem.decimalPlaces, calculationItem.roundingMode)
            // toPlainString avoids scientific notation, e.g. 1E+3 is shown as 1000.
            result = decimalResult.toPlainString()

            Logger.d(TAG, MessageFormat.format("End of calculation. Result = {0}, IntValue = {1}", result, decimalResult.toInt()))

            // Result may be within precision/scale supported by our decimal type,
            // but beyond value that users expect to occur from range of
            // inputs (i.e. large values represented in scientific notation)
            if (decimalResult.abs().compareTo(VALUE_MAX_RESULT) > 0) {
                Logger.w(TAG, "Number too large to be displayed")
                return context.getString(R.string.error_calculation_number_too_large)
            }
        } catch (ex: Exception) { // Some arbitrary caught exception. Don't interrupt the user. Just return something.
            val errorMsg = context.getString(R.string.error_calculation_invalid)

            // No need to log errors caused by invalid calculation inputs.
            if (ex is ArithmeticException) {
                // Divide by zero errors, being a user input error, are not logged
            } else if (ex.message != null && ex.message!!.contains("no value for variable")) {
            } else { // exception not covered by those above
                Logger.w(TAG, "Error performing calculation: " +
                        ex.localizedMessage + " for \"" + calculationItem.formula + "\"")
            }

            return errorMsg
        }

        return result
    }
}
