/*
 * Declares the user account contract: login, profile reads and saves, FCM registration, password
 * change, and recording, syncing and removing agent geolocations. Every member reports through a
 * LoadDataCallback, whose type argument gives the result each call delivers.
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

interface UsersDataSource {

    fun loginUser(loginModel: LoginModel, callback: LoadDataCallback<AuthenticateModel>)

    fun getUser(id: String, callback: LoadDataCallback<User>)

    fun updateFcmRegistration(googleRegistration: GoogleRegistration, callback: LoadDataCallback<Void?>)

    fun saveUser(user: User, callback: LoadDataCallback<User>)

    /**
     * There are two syncUserLocation overloads. This one takes no input and yields geolocations.
     * The other sends a map from each geolocation to its DeviceEvent and returns a map of the same
     * type.
     */
    fun syncUserLocation(callback: LoadDataCallback<List<AgentGeolocation>>)

    fun syncUserLocation(map: HashMap<AgentGeolocation, DeviceEvent>, callback: LoadDataCallback<HashMap<AgentGeolocation, DeviceEvent>>)

    fun loadAllUserLocation(callback: LoadDataCallback<List<AgentGeolocation>>)

    fun deleteUserLocation(agentGeolocation: List<AgentGeolocation>, callback: LoadDataCallback<List<AgentGeolocation>>)

    /**
     * Unlike deleteUserLocation, this takes no list and reports AgentGeolocationEntity objects
     * rather than AgentGeolocation models.
     */
    fun deleteUserLocationTriggeredByGps(callback: LoadDataCallback<List<AgentGeolocationEntity>>)

    fun saveSuccessfulLoginInfo(loginInfoModel: LoginInfoModel, callback: LoadDataCallback<Void>)

    fun changePassword(passwordModel: PasswordModel, callback: LoadDataCallback<Void>)
}
