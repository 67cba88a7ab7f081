/*
 * Pairs a query with its matching value hints and a count.
 */
package com.cynovio.holmes.model

import com.cynovio.holmes.commons.ui.model.ValueHint

class RefDataQueryResult {
    var refDataQuery: RefDataQuery? = null
    var valueHintList: List<ValueHint>? = ArrayList()
        get() = field ?: emptyList()
    var count: Long = 0

    /**
     * Never throws, because the getter replaces null with an empty list.
     */
    fun isValueHintEmpty(): Boolean = valueHintList!!.isEmpty()
}
