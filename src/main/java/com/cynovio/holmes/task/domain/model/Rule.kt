/*
 * Gson-mapped rule that pairs a list of conditions with a list of action strings.
 */
package com.cynovio.holmes.task.domain.model

import com.google.gson.annotations.SerializedName

data class Rule(
        @SerializedName("conditions") val conditions: List<Condition>,
        @SerializedName("actions") val actions: List<String>
)
