/*
 * Declares String-keyed data access for UserGrant records, adding deleteAll and a Boolean lookup
 * by securable.
 */
package com.cynovio.holmes.dao

import com.cynovio.holmes.model.repo.UserGrant

interface UserGrantDao : DaoTemplate<UserGrant, String> {
    fun deleteAll()
    fun findBySecurable(securable: String) : Boolean
}
