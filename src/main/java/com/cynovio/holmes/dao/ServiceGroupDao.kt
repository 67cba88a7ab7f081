/*
 * Extends DaoTemplate for ServiceGroup with String keys, adding replaceAll, which takes a whole
 * list of groups at once.
 */
package com.cynovio.holmes.dao

import com.cynovio.holmes.model.repo.ServiceGroup
import java.sql.SQLException

interface ServiceGroupDao: DaoTemplate<ServiceGroup, String> {

    @Throws(SQLException::class)
    fun replaceAll(groups: List<ServiceGroup>)
}
