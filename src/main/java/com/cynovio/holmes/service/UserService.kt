package com.cynovio.holmes.service

import com.cynovio.holmes.commons.logs.Logger
import com.cynovio.holmes.dao.UserDao
import com.cynovio.holmes.model.repo.Agent
import com.cynovio.holmes.model.repo.User
import java.sql.SQLException
import java.util.ArrayList
import com.google.android.gms.location.Geofence

class UserService : HolmesService() {

    private var cachedUserDao: UserDao? = null

    /**
     * Fetched once from the factory and reused; throws if the factory has no user DAO.
     */
    private val userDao: UserDao
        get() {
            if (cachedUserDao == null) {
                cachedUserDao = daoFactory?.getUserDao()
            }
            return cachedUserDao!!
        }

    /**
     * Return the agent for sync built from the stored user of the session.
     *
     * @return the agent for sync or null
     */
    @Throws(SQLException::class)
    fun getAgent(): Agent? {
        var agent: Agent? = null

        if (sessionPreferences.agentId == null) {
            return null
        }

        // If for some reason the agent is not in the database return null
        userDao.find(sessionPreferences.agentId!!)?.let { user ->
            agent = Agent()
            agent!!.id = user.id
            // The registration id comes from the session preferences, not from the stored user.
            agent!!.registrationId = sessionPreferences.fcmRegistrationId
            agent!!.firstName = user.firstName
            agent!!.lastName = user.lastName
            agent!!.tenantId = user.tenantId
        }

        return agent
    }

    /**
     * Return a list with all the geofences stored on DB
     *
     * @return a list of Geofences.
     */
    @Throws(SQLException::class)
    fun getGeofences(): MutableList<Geofence> {
        val geofenceDao = daoFactory?.getHolmesGeofenceDao()
        val geofences: MutableList<Geofence> = ArrayList()
        val dbGeofences = geofenceDao?.findAll()

        if (dbGeofences != null) {
            for (dbGeofence in dbGeofences) {
                val geofence = dbGeofence.toGeofence()
                geofences.add(geofence)
            }
        }

        return geofences
    }

    /**
     * Database errors are logged and not rethrown, so callers are not told that the save failed.
     */
    fun saveUser(user: User) {
        try {
            userDao.save(user)
        } catch (sqle: SQLException) {
            Logger.e(TAG, "Error creating/updating user", sqle)
        }

    }

    /* Companion Object */
    companion object {
        private val TAG = UserService::class.java.simpleName
    }
}
