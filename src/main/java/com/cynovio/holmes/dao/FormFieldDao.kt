/*
 * Extends DaoTemplate for FormField keyed by Int. It adds batch tasks, a lookup by field name
 * across several form ids, and a bulk update over a list.
 */
package com.cynovio.holmes.dao

import com.cynovio.holmes.model.repo.FormField
import java.sql.SQLException

interface FormFieldDao: DaoTemplate<FormField, Int> {

    /** Runs the given task as a single batch. */
    fun callBatchTask(task: () -> Unit)

    @Throws(SQLException::class)
    fun findFieldFromForms(formIds: List<String>, name: String): FormField?

    @Throws(SQLException::class)
    fun updateNoRecurse(items: List<FormField>)
}
