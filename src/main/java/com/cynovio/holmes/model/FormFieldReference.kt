/*
 * Converts a map of field ids to raw string values into decimal variables for calculations. Each
 * key gets the "var" prefix, and values that are not numbers are dropped.
 */
package com.cynovio.holmes.model

import com.cynovio.holmes.commons.util.NumberUtil
import com.cynovio.holmes.commons.util.orIfEmpty
import com.cynovio.holmes.util.CalculationUtil
import java.math.BigDecimal

class FormFieldReference(//<fieldId,value>
    private val fieldIdValueMap: Map<String, String>) {

    val variables: Map<String, BigDecimal>
        get() {
            val variables = HashMap<String, BigDecimal>()
            synchronized(fieldIdValueMap) {
                for (fieldId in fieldIdValueMap.keys) {
                    // A missing or empty value falls back to "0", so field 7 left blank still
                    // gives var7 = 0.
                    val value = fieldIdValueMap[fieldId].orIfEmpty("0")
                    if (!NumberUtil.isNumber(value)) continue
                    val bd = CalculationUtil.convertStringToDecimal(value)
                    // For example, field id "12" with value "3.5" is stored as var12.
                    variables["var" + fieldId] = bd
                }
            }
            return variables
        }
}
