/*
 * Declares String-keyed data access for UserContact records, adding a parameterless delete.
 */
package com.cynovio.holmes.dao

import com.cynovio.holmes.model.repo.UserContact

interface UserContactDao : DaoTemplate<UserContact, String> {
    fun delete()
}
