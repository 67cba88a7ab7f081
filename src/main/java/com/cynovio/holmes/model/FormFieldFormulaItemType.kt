/*
 * Formula item kinds, coded 0 for Operation, 1 for Field and 2 for Constant.
 */
package com.cynovio.holmes.model

enum class FormFieldFormulaItemType constructor(val value: Int) {
    Operation(0),
    Field(1),
    Constant(2);

    /**
     * A member function, not a companion one, so it is called on an existing constant; it returns
     * the constant whose code matches, or null if none does.
     */
    fun findByValue(value: Int): FormFieldFormulaItemType? {
        for (t in values()) {
            if (t.value == value) {
                return t
            }
        }
        return null
    }
}
