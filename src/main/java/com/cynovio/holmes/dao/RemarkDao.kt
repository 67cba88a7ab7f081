/*
 * Extends DaoTemplate for Remark keyed by Int. It adds a nullable web-remark-id lookup and a list
 * query by mobile task id.
 */
package com.cynovio.holmes.dao

import com.cynovio.holmes.model.repo.Remark
import java.sql.SQLException

interface RemarkDao: DaoTemplate<Remark, Int> {
    @Throws(SQLException::class)
    fun findByWebRemarkId(id: String): Remark?

    fun findByMobileTaskId(mobileTaskId: Int): List<Remark>
}
