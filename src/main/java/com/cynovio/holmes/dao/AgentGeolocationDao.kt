/*
 * DAO for AgentGeolocationEntity rows keyed by Int, adding a full listing and deletion by id.
 */
package com.cynovio.holmes.dao

import com.cynovio.holmes.data.source.local.entity.AgentGeolocationEntity

interface AgentGeolocationDao : DaoTemplate<AgentGeolocationEntity, Int> {

    fun findAllGpsUserLocation(): List<AgentGeolocationEntity>

    fun delete(id: Int): Int
}
