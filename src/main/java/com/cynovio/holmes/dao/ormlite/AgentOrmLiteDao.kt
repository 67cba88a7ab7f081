/*
 * Backs AgentDao with an ORMLite Dao keyed by String id; find returns null for a missing agent
 * while get throws DataNotFoundException instead.
 */
package com.cynovio.holmes.dao.ormlite

import com.cynovio.holmes.dao.AgentDao
import com.cynovio.holmes.dao.DataNotFoundException
import com.cynovio.holmes.model.repo.Agent
import com.j256.ormlite.dao.Dao

class AgentOrmLiteDao(private val agentDao:Dao<Agent,String>): AgentDao {
    override fun findAll(): List<Agent> {
       val agents = agentDao.queryForAll()
       return agents
    }

    override fun create(src: Agent) {
        agentDao.create(src)
    }

    override fun find(id: String): Agent? {
        val agent = agentDao.queryForId(id)
        return agent
    }

    override fun get(id: String): Agent? {
        val agent =agentDao.queryForId(id)
        if (agent == null)
            throw DataNotFoundException("No Agent with ID '$id' is found ")
        else
            return agent
    }

    override fun save(src: Agent) {
        agentDao.createOrUpdate(src)
    }

    override fun save(src: List<Agent>) {
       // Each agent goes through save, i.e. createOrUpdate, one by one; an empty list writes
       // nothing.
       for (agent in src) {
           save(agent)
       }
    }

    override fun delete(src: Agent): Int {
        // delete(entity) matches on the entity's id; returns rows removed.
        return agentDao.delete(src)
    }
}
