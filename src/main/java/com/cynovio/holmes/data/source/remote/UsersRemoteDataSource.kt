/*
 * Implements the user data source contract by forwarding a few calls to WebService with the
 * caller's callback and throwing NotImplementedException from the rest. Reads and writes of the
 * stored user, saved login info and stored locations are not served here. For locations, only the
 * batch form that takes a map is sent; the no-argument sync throws.
 */
package com.cynovio.holmes.data.source.remote

import com.cynovio.holmes.api.model.AuthenticateModel
import com.cynovio.holmes.commons.data.source.LoadDataCallback
import com.cynovio.holmes.data.model.AgentGeolocation
import com.cynovio.holmes.data.source.UsersDataSource
import com.cynovio.holmes.data.source.local.entity.AgentGeolocationEntity
import com.cynovio.holmes.data.source.local.entity.DeviceEvent
import com.cynovio.holmes.data.source.remote.web.WebService
import com.cynovio.holmes.model.GoogleRegistration
import com.cynovio.holmes.model.LoginModel
import com.cynovio.holmes.model.PasswordModel
import com.cynovio.holmes.model.repo.User
import com.cynovio.holmes.model.repo.auth.LoginInfoModel

import java.util.HashMap

import org.apache.commons.lang3.NotImplementedException

/**
 * Remote user source: login, password change, location sync and FCM registration go to the web
 * service. Every other member throws NotImplementedException.
 */
class UsersRemoteDataSource(private val webService: WebService): UsersDataSource {

  override fun getUser(id: String, callback: LoadDataCallback<User>) {
    throw NotImplementedException("Retrieval of user remotely is not yet supported")
  }

  /**
   * The login model is passed unchanged, and the AuthenticateModel result reaches the caller only
   * through the callback.
   */
  override fun loginUser(loginModel: LoginModel, callback: LoadDataCallback<AuthenticateModel>) {
    this.webService.login(loginModel, callback)
  }

  /**
   * Throws before the callback is touched, so a successful login has to be recorded through
   * another source.
   */
  override fun saveSuccessfulLoginInfo(loginInfo: LoginInfoModel, callback: LoadDataCallback<Void>) {
    throw NotImplementedException("Saving of user remotely is not yet supported.")
  }

  override fun saveUser(user: User, callback: LoadDataCallback<User>) {
    throw NotImplementedException("Saving of user remotely is not yet supported.")
  }

  override fun changePassword(passwordModel: PasswordModel, callback: LoadDataCallback<Void>) {
    this.webService.changeUserPassword(passwordModel, callback)
  }

  override fun loadAllUserLocation(callback: LoadDataCallback<List<AgentGeolocation>>){
    throw NotImplementedException("Loading of user location remotely not yet supported.")
  }

  /**
   * Each map entry pairs an AgentGeolocation with a DeviceEvent, and the callback receives a map
   * of the same shape. The whole map goes out in one web service call.
   */
  override fun syncUserLocation(geolocationMap: HashMap<AgentGeolocation, DeviceEvent>, callback: LoadDataCallback<HashMap<AgentGeolocation, DeviceEvent>>) {
    geolocationMap?.let {
      this.webService.updateUserLocation(it, callback)
    }
  }

  /**
   * This overload takes no data and always throws. Callers must use the map-based overload above
   * to send locations.
   */
  override fun syncUserLocation(callback: LoadDataCallback<List<AgentGeolocation>>) {
    throw NotImplementedException("Remote save of geolocation uses batch save")
  }

  override fun deleteUserLocation(agentgeolocation: List<AgentGeolocation>, callback: LoadDataCallback<List<AgentGeolocation>>) {
    throw NotImplementedException("Deletion of user location remotely not yet supported.")
  }

  override fun deleteUserLocationTriggeredByGps(callback: LoadDataCallback<List<AgentGeolocationEntity>>) {
    throw NotImplementedException("Deletion of user remotely not yet supported.")
  }

  /**
   * The callback here is typed Void?, unlike the Void callbacks elsewhere. The registration object
   * is forwarded to WebService.updateFcmRegistation as given.
   */
  override fun updateFcmRegistration(googleRegistration: GoogleRegistration, callback: LoadDataCallback<Void?>) {
    this.webService.updateFcmRegistation(googleRegistration, callback)
  }

}
