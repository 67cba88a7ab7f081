/*
 * Extends DaoTemplate for Form keyed by Int. It adds batch tasks, queries and deletion by mobile
 * task id, lookup by String web form id, and saving with a new-record flag.
 */
package com.cynovio.holmes.dao

import com.cynovio.holmes.model.repo.Form
import java.sql.SQLException

interface FormDao: DaoTemplate<Form, Int> {

    /** Runs the given task as a single batch. */
    fun callBatchTask(task: () -> Unit)

    @Throws(SQLException::class)
    fun deleteByMobileTaskId(mobileTaskId: Int)

    @Throws(SQLException::class)
    fun findByMobileTaskId(mobileTaskId: Int): List<Form>

    /**
     * The result is nullable, so callers must handle null.
     */
    @Throws(SQLException::class)
    fun findByWebFormId(formId: String): Form?

    @Throws(SQLException::class)
    fun save(form: Form, isNew: Boolean)
}
