/*
 * Builds an expression string from a form field's formula items and lists the field ids it
 * references. getEquation joins item values left to right and puts PREFIX before field references.
 * From the second operand on, each one that has more items after it makes the whole string so far
 * get wrapped in parentheses, which forces strict left-to-right grouping. getTemplateFieldIds
 * returns the raw ids of the same field items without the prefix, skipping null values.
 */
package com.cynovio.holmes.domain.model

import com.cynovio.holmes.model.FormFieldFormulaItem
import com.cynovio.holmes.model.FormFieldFormulaItemType
import com.cynovio.holmes.model.repo.FormField

class FormFieldDomain(
    val formField: FormField
) {

    var value: String? = null

    private fun encloseParenthesis(equation: StringBuilder) {
        equation.insert(0,"(")
        equation.insert(equation.length, ")")

    }

    fun getEquation():String {
        if(formField.formula!=null){
            var fieldCount = 0
            val equation = StringBuilder()
            val equationItems:List<FormFieldFormulaItem> = if (formField?.formula?.equation != null)  ArrayList(formField!!.formula!!.equation!!) else emptyList()
            val equationItemsIter = equationItems.iterator()
            while (equationItemsIter.hasNext()) {
                val equationItem = equationItemsIter.next()
                val itemValue = equationItem.value
                val itemType = equationItem.type
                if ((itemType == FormFieldFormulaItemType.Field.value || itemType == FormFieldFormulaItemType.Constant.value)) {
                    fieldCount++
                }
                if (itemType == FormFieldFormulaItemType.Field.value) {
                    equation.append(PREFIX)
                }
                equation.append(itemValue)
                // Example: field a, operation +, field b, operation *, constant 2 build vara,
                // vara+, (vara+varb), (vara+varb)*, then (vara+varb)*2. The last operand is not
                // wrapped because no item follows it.
                if (fieldCount >= 2 && equationItemsIter.hasNext() && itemType != FormFieldFormulaItemType.Operation.value) {
                    encloseParenthesis(equation)
                }

            }
            val equationString = equation.toString()
            return equationString
        }
        // A null formula gives an empty string, and a formula whose equation is null also gives
        // one through the empty item list.
        return ""
    }

    companion object {
        const val PREFIX = "var"
    }

    fun getTemplateFieldIds():List<String>{
        val fieldsIds = ArrayList<String>()
        if(this.formField.formula?.equation!=null)
        for (formulaItem in this.formField.formula!!.equation!!) {
            if (formulaItem.value != null && formulaItem.type ==FormFieldFormulaItemType.Field.value) {
                fieldsIds.add(formulaItem.value!!)
            }
        }
        return fieldsIds
    }
}
