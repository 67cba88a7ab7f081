/*
 * Gson-mapped condition that compares a field with a constant through a named operation, with an
 * optional joiner to another condition. The operator strings are parsed again on every property
 * read.
 */
package com.cynovio.holmes.task.domain.model

import com.cynovio.holmes.util.expression.EqualityOp
import com.cynovio.holmes.util.expression.LogicalOp
import com.cynovio.holmes.util.expression.toEqualityOp
import com.cynovio.holmes.util.expression.toLogicalOp
import com.google.gson.annotations.SerializedName

data class Condition(
        @SerializedName("field") val field: String,
        @SerializedName("operation") val operation: String,
        @SerializedName("constant") val constant: String,
        @SerializedName("andOr") val andOr: String? = null
) {

    /**
     * Nullable, so callers must handle an operation string that doesn't parse.
     */
    val equalityOp: EqualityOp?
        get() = this.operation.toEqualityOp()

    /**
     * Null whenever andOr is null.
     */
    val logicalOp: LogicalOp?
        get() = this.andOr?.toLogicalOp()
}
