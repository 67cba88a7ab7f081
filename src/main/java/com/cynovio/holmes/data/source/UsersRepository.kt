/*
 * Routes user operations to one of two sources. Login, password change, FCM registration and the
 * map-based location sync go to the remote source. User reads and saves, login info saving, and
 * location loading and deletion go to the local source. No call touches both sources, and results
 * pass to the callback unchanged. Instances come only from getInstance, because the constructor is
 * private.
 */
package com.cynovio.holmes.data.source

import com.cynovio.holmes.api.model.AuthenticateModel
import com.cynovio.holmes.commons.data.source.LoadDataCallback
import com.cynovio.holmes.data.model.AgentGeolocation
import com.cynovio.holmes.data.source.local.entity.AgentGeolocationEntity
import com.cynovio.holmes.data.source.local.entity.DeviceEvent
import com.cynovio.holmes.model.GoogleRegistration
import com.cynovio.holmes.model.LoginModel
import com.cynovio.holmes.model.PasswordModel
import com.cynovio.holmes.model.repo.User
import com.cynovio.holmes.model.repo.auth.LoginInfoModel
import java.util.HashMap

/**
 * The remote source is internal rather than private, so code in the same module can reach it
 * directly and bypass this routing.
 */
class UsersRepository private constructor(
    private val localDataSource: UsersDataSource,
    internal val remoteDataSource: UsersDataSource
) : UsersDataSource {
    override fun changePassword(passwordModel: PasswordModel, callback: LoadDataCallback<Void>) {
        remoteDataSource.changePassword(passwordModel, callback)
    }

    override fun deleteUserLocation(agentGeolocation: List<AgentGeolocation>, callback: LoadDataCallback<List<AgentGeolocation>>) {
        localDataSource.deleteUserLocation(agentGeolocation, callback)
    }

    override fun deleteUserLocationTriggeredByGps(callback: LoadDataCallback<List<AgentGeolocationEntity>>) {
        localDataSource.deleteUserLocationTriggeredByGps(callback)
    }

    override fun getUser(id: String, callback: LoadDataCallback<User>) {
        localDataSource.getUser(id, callback)
    }

    override fun loadAllUserLocation(callback: LoadDataCallback<List<AgentGeolocation>>) {
        localDataSource.loadAllUserLocation(callback)
    }

    /**
     * Login goes to the remote source only. The local source learns of it only if the caller then
     * calls saveSuccessfulLoginInfo, which is routed locally.
     */
    override fun loginUser(loginModel: LoginModel, callback: LoadDataCallback<AuthenticateModel>) {
        remoteDataSource.loginUser(loginModel, callback)
    }

    override fun saveSuccessfulLoginInfo(loginInfoModel: LoginInfoModel, callback: LoadDataCallback<Void>) {
        localDataSource.saveSuccessfulLoginInfo(loginInfoModel, callback)
    }

    override fun saveUser(user: User, callback: LoadDataCallback<User>) {
        localDataSource.saveUser(user, callback)
    }

    /**
     * The map pairs each AgentGeolocation with its DeviceEvent and is sent as is to the remote
     * source. That source's callback gets back a map of the same type.
     */
    override fun syncUserLocation(map: HashMap<AgentGeolocation, DeviceEvent>, callback: LoadDataCallback<HashMap<AgentGeolocation, DeviceEvent>>) {
        remoteDataSource.syncUserLocation(map, callback)
    }

    override fun updateFcmRegistration(googleRegistration: GoogleRegistration, callback: LoadDataCallback<Void?>) {
        remoteDataSource.updateFcmRegistration(googleRegistration, callback)
    }

    override fun syncUserLocation(callback: LoadDataCallback<List<AgentGeolocation>>) {
        TODO("not implemented")
    }

    companion object {
        /**
         * Builds a new repository on every call. Nothing is cached, so two calls give two separate
         * instances over the same sources.
         */
        fun getInstance(
            localDataSource: UsersDataSource,
            remoteDataSource: UsersDataSource
        ): UsersRepository {
            return UsersRepository(localDataSource, remoteDataSource)
        }
    }
}
