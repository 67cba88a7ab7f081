/*
 * Maps the "and" and "or" codes to Expression combinators; applyOn sets the combinator for the
 * next comparison.
 */
package com.cynovio.holmes.util.expression

enum class LogicalOp(val code: String, val operation: Expression.() -> Unit) {
    And(OPERATOR_AND, Expression::and),
    Or(OPERATION_OR, Expression::or);

    fun applyOn(expression: Expression) {
        operation.invoke(expression)
    }
}
