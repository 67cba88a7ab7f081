/*
 * Field constraints: length limits, repeatability, date and time limits, image retention, and
 * rules that default to an empty list.
 */
package com.cynovio.holmes.model

import com.cynovio.holmes.task.domain.model.Rule

class Metadata {
    val maxLength: Int? = null
    val minLength: Int? = null
    val repeatable: Boolean? = null
    val todayOnly: Boolean? = false
    val nowOnly: Boolean? = false
    val retainOriginalImage: Boolean? = false
    val rules: List<Rule> = emptyList()

}
