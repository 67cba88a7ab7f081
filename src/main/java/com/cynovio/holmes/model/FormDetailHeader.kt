/*
 * Groups a lock field type code with a growing list of locked header ids.
 */
package com.cynovio.holmes.model

class FormDetailHeader {
    var lockFieldType: Int = 0

    /**
     * Only ever appended to, so duplicate ids are kept and nothing is removed.
     */
    val lockHeaderIds: MutableList<Int> = ArrayList()

    val isLockHeaderEmpty: Boolean
        get() = lockHeaderIds.isEmpty()

    fun addAllLockHeaderIds(headerIds: List<Int>) {
        this.lockHeaderIds.addAll(headerIds)
    }

}
