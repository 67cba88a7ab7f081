/*
 * Defines the operator codes and resolves a string to its EqualityOp or LogicalOp by exact code
 * match, or to null when nothing matches.
 */
package com.cynovio.holmes.util.expression

const val OPERATION_EQUAL = "eq"

const val OPERATION_NOT_EQUAL = "neq"

const val OPERATION_OR = "or"

const val OPERATOR_AND = "and"

fun String.toEqualityOp() = EqualityOp.values().find { eqOperation -> eqOperation.code == this }

fun String.toLogicalOp() = LogicalOp.values().find { logOperation -> logOperation.code == this }
