/*
 * Backs AgentGeolocationDao with an ORMLite Dao keyed by Int, offering reads of all rows or just
 * GPS-toggle rows, and delete by id.
 */
package com.cynovio.holmes.dao.ormlite

import com.cynovio.holmes.dao.AgentGeolocationDao
import com.cynovio.holmes.data.source.local.entity.AgentGeolocationEntity
import com.j256.ormlite.dao.Dao

class AgentGeolocationOrmliteDao(private val agentGeolocationDao: Dao<AgentGeolocationEntity, Int>) : AgentGeolocationDao {
    override fun save(src: List<AgentGeolocationEntity>) {
        TODO("not implemented")
    }

    override fun findAll(): List<AgentGeolocationEntity> = agentGeolocationDao.queryForAll()

    override fun find(id: Int): AgentGeolocationEntity? {
        TODO("not implemented")
    }

    override fun get(id: Int): AgentGeolocationEntity? {
        TODO("not implemented")
    }

    override fun create(src: AgentGeolocationEntity) {
        TODO("not implemented")
    }

    override fun delete(src: AgentGeolocationEntity): Int {
        TODO("not implemented")
    }

    override fun save(src: AgentGeolocationEntity) {
        TODO("not implemented")
    }

    override fun findAllGpsUserLocation(): List<AgentGeolocationEntity> {
        // Matches trigger 'GpsOn' OR 'GpsOff', so rows with other or null triggers are skipped; no
        // match yields an empty list.
        return agentGeolocationDao.queryBuilder().where().eq("trigger", "GpsOn").or().eq("trigger", "GpsOff").query()
    }

    override fun delete(idGeolocation: Int): Int {
        // Returns rows deleted: 1 if that id existed, else 0.
        return agentGeolocationDao.deleteById(idGeolocation)
    }


}
