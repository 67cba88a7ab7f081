/*
 * Gives one field's display settings in a task reference. Sorting a list of these orders it by
 * sequence.
 */
package com.cynovio.holmes.model.view

import com.google.gson.annotations.SerializedName

class TaskDisplayReference : Comparable<TaskDisplayReference> {
    var header: String? = null
    var sequence: Int = 0
    var field: String? = null
    var separator: String? = null
    var label: String? = null
    var fieldType: String? = null

    @SerializedName("nonStandard")
    var isNonStandard: Boolean = false


    /**
     * Sequence ascending: sequence 2 against 5 gives -3, so 2 sorts first.
     */
    override fun compareTo(another: TaskDisplayReference): Int {
        return this.sequence - another.sequence
    }
}
