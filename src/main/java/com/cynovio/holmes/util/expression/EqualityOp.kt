/*
 * Maps the codes "eq" and "neq" to Expression comparisons; applyOn runs the chosen comparison on
 * two strings.
 */
package com.cynovio.holmes.util.expression

enum class EqualityOp(val code: String, val operation: Expression.(first: String, second: String) -> Unit) {
    Equal(OPERATION_EQUAL, { val1, val2 -> val1.eq(val2) }),
    NotEqual(OPERATION_NOT_EQUAL, { val1, val2 -> val1.neq(val2) });

    fun applyOn(expression: Expression, val1: String, val2: String) {
        operation.invoke(expression, val1, val2)
    }
}
