/*
 * Evaluates formulas through CalculationUtil with three fixed variables, a chosen number of
 * decimal places and HALF_UP rounding, and compares the text returned. Valid formulas come back
 * formatted to the requested places. Division by zero, an unknown variable, a dangling operator
 * and an oversized result come back as the app's error strings.
 */
package com.cynovio.holmes.util

import android.content.Context
import org.robolectric.RuntimeEnvironment
import com.cynovio.holmes.R
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.math.BigDecimal
import java.math.RoundingMode

@RunWith(RobolectricTestRunner::class)
class CalculationUtilTest {

    private val context: Context = RuntimeEnvironment.getApplication()
    private val vars = mapOf("var1" to BigDecimal("1"), "var2" to BigDecimal("2.5"), "var3" to BigDecimal("1E10"))

    private fun calc(formula: String, places: Int = 2) = CalculationUtil.performCalculation(context,
            CalculationItem.Builder().formula(formula).decimalPlaces(places).roundingMode(RoundingMode.HALF_UP).build(), vars)

    @Test
    fun evaluatesWithPrecedenceParenthesesAndRounding() {
        // Multiplication binds first: 1 + 2.5 * 2 = 6, shown with two places.
        assertEquals("6.00", calc("var1 + var2 * 2"))
        assertEquals("7.00", calc("(var1 + var2) * 2"))
        // -1 / 3 is -0.3333…, rounded HALF_UP at four places to -0.3333.
        assertEquals("-0.3333", calc("-var1 / 3", 4))
        // 2.5 at zero places rounds HALF_UP up to 3.
        assertEquals("3", calc("var2", 0))
    }

    @Test
    fun errorsGiveTheErrorTexts() {
        val invalid = context.getString(R.string.error_calculation_invalid)
        // var2 - 2.5 is zero, so this divides by zero.
        assertEquals(invalid, calc("var1 / (var2 - 2.5)"))
        assertEquals(invalid, calc("var1 + var9"))
        assertEquals(invalid, calc("var1 +"))
        // 1E10 times 1E10 is 1E20, which must give the too-large text rather than the invalid one.
        assertEquals(context.getString(R.string.error_calculation_number_too_large), calc("var3 * var3"))
    }
}
