package com.cynovio.holmes.util.expression

/**
 * Logical operations combining the result of a comparison with the result of the
 * previous ones.
 */
private val AND: (left: Boolean, right: Boolean) -> Boolean = { left, right -> left && right }

private val OR: (left: Boolean, right: Boolean) -> Boolean = { left, right -> left || right }

/**
 * Expression builder. Used to chain logical operations such as ```and```, ```or``` and
 * equality comparisons such as ```eq```, ```neq```.
 */
class Expression {
    /**
     * An empty expression evaluates to false.
     */
    private var result: Boolean = false
    private var andOr: ((left: Boolean, right: Boolean) -> Boolean)? = null

    /**
     * Calling and/or twice before a comparison keeps only the last one.
     */
    fun and(): Expression = apply { andOr = AND }

    fun or(): Expression = apply { andOr = OR }

    infix fun String.eq(other: String): Expression {
        // Without a pending and/or, the comparison replaces the earlier result instead of
        // combining with it.
        result = andOr?.invoke(result, this == other) ?: (this == other)
        // The operator is cleared so that each and/or joins only the next comparison.
        andOr = null
        return this@Expression
    }

    infix fun String.neq(other: String): Expression {
        result = andOr?.invoke(result, this != other) ?: (this != other)
        andOr = null
        return this@Expression
    }

    fun evaluate(): Boolean = result
}

/**
 * Evaluates the expression built by [evaluation], considering the current set of operations:
 *  - Logical: ```and```, ```or```
 *  - Equality: ```eq```, ```neq```
 *
 *  Operations are applied from left to right.
 */
inline fun evaluate(evaluation: Expression.() -> Unit): Boolean = with(Expression()) {
    evaluation.invoke(this)
    // The final accumulated result is returned with no operator precedence: a or b and c is (a or
    // b) and c.
    evaluate()
}
