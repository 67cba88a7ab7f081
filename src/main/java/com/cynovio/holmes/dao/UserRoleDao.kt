/*
 * Declares String-keyed data access for UserRole records, adding a deleteAll operation.
 */
package com.cynovio.holmes.dao

import com.cynovio.holmes.model.repo.UserRole

interface UserRoleDao : DaoTemplate<UserRole, String> {
    fun deleteAll()
}
