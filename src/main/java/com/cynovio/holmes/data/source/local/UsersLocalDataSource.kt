/*
 * Adapts the user, login and agent-geolocation DAOs to the UsersDataSource contract for on-device
 * storage. Each DAO call is wrapped so that its result or exception goes to the caller's
 * LoadDataCallback. Stored geolocation rows keep the address and task list as JSON text, and
 * loadAllUserLocation parses them back into AgentGeolocation models. The two delete methods remove
 * rows one id at a time and report one overall outcome.
 */
package com.cynovio.holmes.data.source.local

import com.cynovio.holmes.api.model.AuthenticateModel
import com.cynovio.holmes.commons.data.source.LoadDataCallback
import com.cynovio.holmes.commons.data.source.local.DatabaseException
import com.cynovio.holmes.commons.extensions.exception.messageOrClassname
import com.cynovio.holmes.commons.logs.Logger
import com.cynovio.holmes.commons.util.GsonUtil
import com.cynovio.holmes.dao.AgentGeolocationDao
import com.cynovio.holmes.dao.UserDao
import com.cynovio.holmes.dao.auth.LoginDao
import com.cynovio.holmes.data.model.AgentGeolocation
import com.cynovio.holmes.data.source.UsersDataSource
import com.cynovio.holmes.data.source.local.entity.AgentGeolocationEntity
import com.cynovio.holmes.data.source.local.entity.DeviceEvent
import com.cynovio.holmes.model.EventStatus
import com.cynovio.holmes.model.GeolocationTask
import com.cynovio.holmes.model.GoogleRegistration
import com.cynovio.holmes.model.LoginModel
import com.cynovio.holmes.model.PasswordModel
import com.cynovio.holmes.model.repo.AddressEntity
import com.cynovio.holmes.model.repo.User
import com.cynovio.holmes.model.repo.auth.LoginInfoModel

import org.apache.commons.lang3.NotImplementedException

/**
 * Local store for users, login info and agent geolocations. Every operation reports through the
 * callback rather than returning or throwing, except the remote-only ones, which throw NotImplementedException at once
 * without invoking the callback.
 */
class UsersLocalDataSource(private val userDao: UserDao,
                           private val loginDao: LoginDao,
                           private val agentGeolocationDao: AgentGeolocationDao) : UsersDataSource {

    companion object {
        /**
         * Fully qualified class name, used as the log tag when a row deletion fails.
         */
        private val TAG = UsersLocalDataSource::class.java.name
    }

    override fun loginUser(loginModel: LoginModel, callback: LoadDataCallback<AuthenticateModel>) {
        throw NotImplementedException("User loginUser method is only available remotely.")
    }

    override fun changePassword(passwordModel: PasswordModel, callback: LoadDataCallback<Void>) {
        throw NotImplementedException("Changing of user password is not locally supported")
    }

    override fun saveSuccessfulLoginInfo(loginInfo: LoginInfoModel, callback: LoadDataCallback<Void>) {
        try {
            loginDao.save(loginInfo)
            // Saving login info produces no result to hand back, so success is reported with null.
            callback.onSuccess(null)
        } catch (e: Exception) {
            callback.onFailure(e)
        }

    }

    override fun getUser(id: String, callback: LoadDataCallback<User>) {
        try {
            val user = userDao.find(id)
            // The DAO result for the id is passed on without further checks.
            callback.onSuccess(user)
        } catch (e: Exception) {
            callback.onFailure(e)
        }

    }

    override fun saveUser(user: User, callback: LoadDataCallback<User>) {
        try {
            userDao.save(user)
            // Reports the same instance it was given rather than reading the row back.
            callback.onSuccess(user)
        } catch (e: Exception) {
            callback.onFailure(e)
        }

    }

    override fun updateFcmRegistration(googleRegistration: GoogleRegistration, callback: LoadDataCallback<Void?>) {
        throw NotImplementedException("Update of FCM Registration is not available locally.")
    }

    override fun syncUserLocation(map: HashMap<AgentGeolocation, DeviceEvent>, callback: LoadDataCallback<HashMap<AgentGeolocation, DeviceEvent>>) {
        throw NotImplementedException("Sync of user location is not supported.")
    }

    override fun loadAllUserLocation(callback: LoadDataCallback<List<AgentGeolocation>>) {
        try {
            // Each stored row is mapped to a model field by field. An exception while mapping any
            // row abandons the whole list and goes to onFailure, so the caller never receives a
            // partial result.
            val agentGeoEntities = agentGeolocationDao.findAll()
            val models = mutableListOf<AgentGeolocation>()
            agentGeoEntities.forEach {
                val model = AgentGeolocation()
                model.agentId = it.agentId
                model.agentGeolocationId = it.agentGeolocationId
                // The parsed address is cast to a nullable AddressEntity, so a null parse result
                // stays null. A value of another type would throw ClassCastException and fail the
                // whole load.
                model.address = GsonUtil.fromJson(it.address, AddressEntity::class.java) as AddressEntity?
                model.capturedLocationDateTime = it.capturedLocationDateTime
                model.trigger = EventStatus.findByValue(it.trigger)
                // The tasks column is parsed as JSON for an array of GeolocationTask and turned
                // into the model's list.
                model.geolocationTasks = GsonUtil.listFromJson(it.geolocationTasks, Array<GeolocationTask>::class.java)

                models.add(model)
            }

            callback.onSuccess(models)
        } catch (e: Exception) {
            callback.onFailure(e)
        }

    }

    override fun syncUserLocation(callback: LoadDataCallback<List<AgentGeolocation>>) {
        throw NotImplementedException("Sync of user location is not supported.")
    }

    override fun deleteUserLocation(agentGeolocations: List<AgentGeolocation>, callback: LoadDataCallback<List<AgentGeolocation>>) {
        // Failures are counted so every location is still attempted. For example, with three
        // locations where the second delete throws, the first and third are removed and the
        // callback still gets onFailure.
        var errorCount = 0
        agentGeolocations.forEach {
            try {
                agentGeolocationDao.delete(it.agentGeolocationId)
            } catch (e: Exception) {
                // Only the message or class name is logged here, not the stack trace.
                Logger.w(TAG, "Failed to delete agent location. " + e.messageOrClassname())
                errorCount++
            }
        }

        // An empty input list deletes nothing and reports success with that empty list.
        if (errorCount > 0) {
            callback.onFailure(DatabaseException("Failed to delete at least on agent location. Please see logs for more details."))
        } else {
            callback.onSuccess(agentGeolocations)
        }
    }

    override fun deleteUserLocationTriggeredByGps(callback: LoadDataCallback<List<AgentGeolocationEntity>>) {
        var errorCount = 0
        // Only rows the DAO classifies as GPS-triggered are loaded and deleted; other locations
        // stay.
        val locations = agentGeolocationDao.findAllGpsUserLocation()

        locations.forEach {
            try {
                agentGeolocationDao.delete(it.agentGeolocationId)
            } catch (e: Exception) {
                // Unlike deleteUserLocation, this logs at error level with the exception attached.
                Logger.e(TAG, "Failed to delete agent location.", e)
                errorCount++
            }
        }

        if (errorCount > 0) {
            callback.onFailure(Exception("Deletion of Agent Geolocation failed."))
        } else {
            // Success hands back the entities loaded before deletion, which are no longer in the
            // table.
            callback.onSuccess(locations)
        }

    }
}
