/*
 * Declares the Retrofit endpoints for the server calls, each returning an unexecuted Call that the
 * caller must enqueue or execute. Paths starting with a slash resolve against the host root, while
 * those without one resolve relative to the base URL's path, so the two styles can reach different
 * prefixes. Endpoints typed Call<Void> discard any response body, and the two multipart endpoints
 * send their prebuilt parts as given.
 */
package com.cynovio.holmes.data.source.remote.web

import com.cynovio.holmes.api.model.AssignedTasksPost
import com.cynovio.holmes.api.model.AuthenticateModel
import com.cynovio.holmes.api.model.MobileNumberOtpRequestModel
import com.cynovio.holmes.api.model.MobileNumberOtpResponseModel
import com.cynovio.holmes.api.model.RefDataDownloadCount
import com.cynovio.holmes.api.model.UpdateTasksModel
import com.cynovio.holmes.data.model.AgentGeolocation
import com.cynovio.holmes.data.source.local.entity.DeviceEvent
import com.cynovio.holmes.data.source.remote.model.DeviceEventResponseViewModel
import com.cynovio.holmes.model.AcknowledgeTask
import com.cynovio.holmes.model.AttachmentUpdateResult
import com.cynovio.holmes.model.ConfigBundle
import com.cynovio.holmes.model.GoogleRegistration
import com.cynovio.holmes.model.LoginModel
import com.cynovio.holmes.model.PasswordModel
import com.cynovio.holmes.model.Setup
import com.cynovio.holmes.model.TaskActionUpdateResult
import com.cynovio.holmes.model.repo.Message
import com.cynovio.holmes.model.repo.Task
import com.cynovio.holmes.model.repo.UserContact
import com.cynovio.holmes.model.view.AuthSetup
import com.cynovio.holmes.presentation.splash.model.VersionModel
import com.cynovio.holmes.taskstub.api.model.TaskStubApiModel

import okhttp3.MultipartBody

import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.Path
import retrofit2.http.Query

/**
 * The web API listing end points of all the remote operations that can
 * be performed remotely over HTTP.
 */
internal interface WebApi {
    /**
     * Each prebuilt part becomes one section of the multipart body, and the reply is parsed as a
     * list of task action results.
     */
    @POST("/api/task/action-with-attachments")
    @Multipart
    fun uploadTask(@Part parts: List<MultipartBody.Part>): Call<List<TaskActionUpdateResult>>

    /**
     * Relative path, so it is appended to the base URL rather than the host root.
     */
    @POST("mobile/tasks")
    fun syncTask(@Body updateTaskModel: UpdateTasksModel): Call<Void>

    @POST("/api/attachment")
    @Multipart
    fun uploadAttachment(@Part parts: List<MultipartBody.Part>): Call<List<AttachmentUpdateResult>>

    /**
     * agentId fills the path segment and the boolean goes out under the query key id, e.g.
     * ?screenFlag=1&id=true.
     */
    @GET("/api/agent/{agentId}/tasks/stub")
    fun findAllTaskStub(
            @Path("agentId") agentId: String,
            @Query("screenFlag") screenFlag: Int,
            @Query("id") isDelivered: Boolean): Call<List<TaskStubApiModel>>

    /**
     * Posts the same AssignedTasksPost body as downloadTask but to the acknowledgement path, and
     * reads back acknowledgements instead of tasks.
     */
    @POST("/api/agent/{agentId}/tasks/dispatch-acknowledgement")
    fun acknowledgeTaskDispatch(@Path("agentId") agentId: String, @Body assignedTasks: AssignedTasksPost): Call<List<AcknowledgeTask>>

    @POST("/api/agent/{agentId}/tasks")
    fun downloadTask(@Path("agentId") agentId: String, @Body assignedTasks: AssignedTasksPost): Call<List<Task>>

    @POST("/api/message")
    fun sendMessage(@Body message: Message): Call<Message>

    @GET("/api/message/contacts")
    fun contacts(): Call<List<UserContact>>

    /**
     * ownerId is inserted into a relative path, so the full URL depends on the base URL.
     */
    @GET("message/{ownerId}/conversations/unread")
    fun downloadUnreadMessage(@Path("ownerId") ownerId: String): Call<List<Message>>

    /**
     * lastModifiedConfigBundle is sent without further URL encoding, so the caller must pass an
     * already encoded value, and a null value leaves the parameter out.
     */
    @GET("agent/config-bundle")
    fun configBundle(
            @Query("flag") key: String,
            @Query(value = "lastModifiedConfigBundle", encoded = true) lastModifiedString: String?): Call<ConfigBundle>

    @POST("/api/agent/agent-location")
    fun updateAgentGeolocation(@Body agentGeolocation: AgentGeolocation): Call<Void>

    @POST("ping/background")
    fun backgroundPing(): Call<Void>

    @POST("ping/foreground")
    fun foregroundPing(): Call<Void>

    /**
     * lastVersion is sent as a query value, e.g. sync/ref-data-value/remaining?lastVersion=3.
     */
    @GET("sync/ref-data-value/remaining")
    fun getRefDataValueDownloadCount(@Query("lastVersion") lastVersion: Int): Call<RefDataDownloadCount>

    @GET("version")
    fun checkVersion(): Call<VersionModel>

    @POST("auth")
    fun login(@Body loginModel: LoginModel): Call<AuthenticateModel>

    /**
     * Same auth path as login but with DELETE, and the reply body is read as a String.
     */
    @DELETE("auth")
    fun logout(): Call<String>

    @GET("auth/xsrf-token")
    fun getXsrfToken(): Call<Void>

    @GET("settings")
    fun settings(@Query("tenantKey") tenantKey: String): Call<Setup>

    /**
     * tenantId is inserted into the path, e.g. password/settings/{tenantId} with the id in place
     * of the braces.
     */
    @GET("password/settings/{tenantId}")
    fun getPasswordPolicy(@Path("tenantId") tenantId: String): Call<AuthSetup>

    @POST("/api/password")
    fun changePassword(@Body passwordModel: PasswordModel): Call<Void>

    /**
     * Typed Call<Void?> where the other body-less calls use Call<Void>, and in both cases no body
     * is read.
     */
    @POST("/api/agent/{agentId}/registrationId")
    fun updateFcmRegistrationId(@Path("agentId") agentId: String,
                                @Body googleRegistration: GoogleRegistration): Call<Void?>

    /**
     * Posts the whole event list in one request and reads back a list of response models.
     */
    @POST("/api/mobile/device-events")
    fun updateDeviceEvent(
            @Body deviceEvents: List<DeviceEvent>): Call<List<DeviceEventResponseViewModel>>

    /**
     * Submit user phone number to server with a request to send otp to phone.
     */
    @POST("mobile/otp")
    fun requestMobileNoOTP(@Body mobileNoOTPRequestModel: MobileNumberOtpRequestModel): Call<MobileNumberOtpResponseModel>

    /**
     * Validate user otp on the phone.
     */
    @GET("mobile/otp")
    fun validateMobileNoOTP(
            @Query("phoneNumber") phoneNumber: String, @Query("code") otpCode: String): Call<Void>

    companion object {
        /**
         * The API prefix (i.e. what follows the host name).
         */
        val API_PREFIX = "/api/"
    }
}
