/*
 * Declares the callback-style remote operations the rest of the app calls, each taking its input
 * and a LoadDataCallback typed to the result it delivers. Its types differ from WebApi's in
 * places, such as DeviceEvent lists instead of response models and TaskStub instead of
 * TaskStubApiModel, so an implementation has to convert between them. The second login overload is
 * the exception, returning a Boolean rather than reporting through a callback.
 */
package com.cynovio.holmes.data.source.remote.web

import com.cynovio.holmes.api.model.AssignedTasksPost
import com.cynovio.holmes.api.model.AuthenticateModel
import com.cynovio.holmes.api.model.MobileNumberOtpRequestModel
import com.cynovio.holmes.api.model.MobileNumberOtpResponseModel
import com.cynovio.holmes.api.model.RefDataDownloadCount
import com.cynovio.holmes.commons.data.source.LoadDataCallback
import com.cynovio.holmes.data.model.AgentGeolocation
import com.cynovio.holmes.data.source.local.entity.DeviceEvent
import com.cynovio.holmes.model.AcknowledgeTask
import com.cynovio.holmes.model.ConfigBundle
import com.cynovio.holmes.model.GoogleRegistration
import com.cynovio.holmes.model.LoginModel
import com.cynovio.holmes.model.PasswordModel
import com.cynovio.holmes.model.TaskActionUpdateResult
import com.cynovio.holmes.model.repo.Message
import com.cynovio.holmes.model.repo.Task
import com.cynovio.holmes.model.repo.UserContact
import com.cynovio.holmes.model.view.AuthSetup
import com.cynovio.holmes.presentation.splash.model.VersionModel
import com.cynovio.holmes.taskstub.domain.model.TaskStub

import java.util.HashMap

/**
 * Handles all the remote server data operations over HTTP.
 */
interface WebService {
    fun updateFcmRegistation(googleRegistration: GoogleRegistration, callback: LoadDataCallback<Void?>)
    fun sendDeviceUpdate(deviceEvents: List<DeviceEvent>, callback: LoadDataCallback<List<DeviceEvent>>)
    /**
     * Keys are the locations to send and values their DeviceEvent, and the callback receives a map
     * of the same type.
     */
    fun updateUserLocation(locations: HashMap<AgentGeolocation, DeviceEvent>, callback: LoadDataCallback<HashMap<AgentGeolocation, DeviceEvent>>)
    /**
     * Both upload methods take a TaskUploadRequest, whose two factories fill different fields, so
     * the request's contents decide what is sent.
     */
    fun uploadTaskByUpdateTaskModel(request: TaskUploadRequest, callback: LoadDataCallback<Void>)
    fun acknowledgeDispatchTask(assignedTasks: AssignedTasksPost, callback: LoadDataCallback<List<AcknowledgeTask>>)
    fun foregroundPing(callback: LoadDataCallback<Void>)
    fun backgroundPing(callback: LoadDataCallback<Void>)
    fun getRefDataValueDownloadCount(lastVersion: Int, callback: LoadDataCallback<RefDataDownloadCount>)
    /**
     * Takes no agent id or query flags, unlike WebApi.findAllTaskStub, so an implementation must
     * supply them itself.
     */
    fun getAllTaskStubs(callback: LoadDataCallback<List<TaskStub>>)
    fun downloadTask(assignedTasks: AssignedTasksPost, callback: LoadDataCallback<List<Task>>)
    fun requestMobileNoOTP(otpRequest: MobileNumberOtpRequestModel, callback: LoadDataCallback<MobileNumberOtpResponseModel>)
    /**
     * Takes the request model, whereas the WebApi endpoint needs the phone number and code as
     * separate query values.
     */
    fun validateMobileNoOTP(otpRequest: MobileNumberOtpRequestModel, callback: LoadDataCallback<Void>)
    /**
     * Takes no tenant id, though the WebApi endpoint needs one in its path.
     */
    fun downloadPasswordPolicy(callback: LoadDataCallback<AuthSetup>)
    fun checkVersionUpdate(callback: LoadDataCallback<VersionModel>)
    fun changeUserPassword(passwordModel: PasswordModel, callback: LoadDataCallback<Void>)

    fun login(loginModel: LoginModel, callback: LoadDataCallback<AuthenticateModel>)
    fun logout(callback: LoadDataCallback<String>)

    fun uploadTaskByTaskActionUpdateDetails(request: TaskUploadRequest, callback: LoadDataCallback<List<TaskActionUpdateResult>>)
    fun downloadConfigBundle(flag: String, lastModifiedString: String?, callback: LoadDataCallback<ConfigBundle>)
    fun sendMessage(message: Message, callback: LoadDataCallback<Message>)

    fun downloadUnreadMessages(callback: LoadDataCallback<List<Message>>)

    fun downloadContacts(callback: LoadDataCallback<List<UserContact>>)

    /**
     * Unlike the callback overload, reports the outcome as a Boolean return value.
     */
    fun login(loginModel: LoginModel): Boolean
}
