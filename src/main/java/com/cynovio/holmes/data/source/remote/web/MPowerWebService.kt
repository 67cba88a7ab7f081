/*
 * Implements the app's WebService by building a Retrofit WebApi per request from the session's
 * base URL and sending agent, task, message, location, login and configuration requests to the
 * server. Most methods create the API and hand the call to queueCall. When the session is
 * offline-only but the network is up, queueCall first runs a background login with the stored
 * credentials. Otherwise it enqueues the call with a RetrofitCallback and registers it with the
 * request manager. Device events, locations, attachment uploads, the XSRF request and the Boolean
 * login call execute instead, so they block the calling thread. Session state is shared through
 * preferences: isLoggedInOnline is set only after both authentication and the XSRF request
 * succeed.
 */
package com.cynovio.holmes.data.source.remote.web

import com.cynovio.holmes.api.CustomRequestHeaderInterceptor
import com.cynovio.holmes.api.DateSerializer
import com.cynovio.holmes.api.FormFieldSerializer
import com.cynovio.holmes.api.OkHttClientFactory
import com.cynovio.holmes.api.OkHttpNetworkRequestLogger
import com.cynovio.holmes.api.TaskMultipartBuilder
import com.cynovio.holmes.api.UnauthorizedRequestInterceptor
import com.cynovio.holmes.api.model.AssignedTasksPost
import com.cynovio.holmes.api.model.AuthenticateModel
import com.cynovio.holmes.api.model.MobileNumberOtpRequestModel
import com.cynovio.holmes.api.model.MobileNumberOtpResponseModel
import com.cynovio.holmes.api.model.RefDataDownloadCount
import com.cynovio.holmes.api.model.UpdateTasksModel
import com.cynovio.holmes.api.request.PersistentCookieJar
import com.cynovio.holmes.commons.data.source.LoadDataCallback
import com.cynovio.holmes.commons.data.source.remote.CormantJsonConverterFactory
import com.cynovio.holmes.commons.data.source.remote.RequestManager
import com.cynovio.holmes.commons.data.source.remote.RetrofitCallback
import com.cynovio.holmes.commons.extensions.exception.getStackTraceString
import com.cynovio.holmes.commons.logs.DurationCalculator
import com.cynovio.holmes.commons.logs.Logger
import com.cynovio.holmes.commons.util.HttpUtil
import com.cynovio.holmes.data.model.AgentGeolocation
import com.cynovio.holmes.data.source.RemoteConfigDataSource
import com.cynovio.holmes.data.source.SessionValuesDataSource
import com.cynovio.holmes.data.source.local.entity.DeviceEvent
import com.cynovio.holmes.data.source.remote.model.DeviceEventResponseViewModel
import com.cynovio.holmes.model.AcknowledgeTask
import com.cynovio.holmes.model.AttachmentUpdateResult
import com.cynovio.holmes.model.ConfigBundle
import com.cynovio.holmes.model.FieldType
import com.cynovio.holmes.model.GoogleRegistration
import com.cynovio.holmes.model.LoginModel
import com.cynovio.holmes.model.PasswordModel
import com.cynovio.holmes.model.TaskActionUpdateResult
import com.cynovio.holmes.model.repo.FormField
import com.cynovio.holmes.model.repo.Message
import com.cynovio.holmes.model.repo.Task
import com.cynovio.holmes.model.repo.TaskActionUpdateDetail
import com.cynovio.holmes.model.repo.UserContact
import com.cynovio.holmes.model.view.AuthSetup
import com.cynovio.holmes.model.view.TaskActionUpdateViewModel
import com.cynovio.holmes.presentation.LocationAwareApplication
import com.cynovio.holmes.presentation.splash.model.AppCompatFlags
import com.cynovio.holmes.presentation.splash.model.VersionModel
import com.cynovio.holmes.service.intent.InternetSpeedAnalyzerService
import com.cynovio.holmes.taskstub.api.model.TaskStubApiModel
import com.cynovio.holmes.taskstub.api.model.toTaskStub
import com.cynovio.holmes.taskstub.domain.model.TaskStub
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import okhttp3.Interceptor
import retrofit2.Call
import retrofit2.Response
import retrofit2.Retrofit
import java.io.IOException
import java.io.UnsupportedEncodingException
import java.net.URLEncoder
import java.net.UnknownHostException
import java.util.Date
import java.util.concurrent.Executor

/**
 * The constructor is private, so instances come only from getInstance in the companion, which
 * keeps one service per process.
 */
class MPowerWebService private constructor(
    private val executor: Executor,
    internal var preferences: SessionValuesDataSource,
    private var remoteConfig: RemoteConfigDataSource,
    private val requestManager: RequestManager<Call<*>>
) : WebService {

    /**
     * Passed to the client factory as the only authenticated-request interceptor; it holds a
     * reference to this service.
     */
    private val unauthorizedRequestInterceptor: UnauthorizedRequestInterceptor
    /**
     * Shared by every Retrofit instance built in createWebApiService, together with the network
     * logger, as the general interceptor list.
     */
    private val customRequestHeaderInterceptor: CustomRequestHeaderInterceptor
    private val networkLogger: OkHttpNetworkRequestLogger


    init {
        // Built in init rather than at declaration because the interceptor needs this service
        // instance.
        unauthorizedRequestInterceptor = UnauthorizedRequestInterceptor(this)
        customRequestHeaderInterceptor = CustomRequestHeaderInterceptor()
        networkLogger = OkHttpNetworkRequestLogger()
    }

    /**
     * Only non-null calls are registered. A null call means the API could not be built, and
     * createWebApiService has already reported that.
     */
    private fun addToInFlightCalls(call: Call<*>?) {
        if (call != null) {
            requestManager.addInFlightRequest(call)
        }
    }

    /**
     * Acknowledges dispatched tasks for the stored agent over a low-latency client; without an
     * agent ID nothing is sent and the callback fails at once.
     */
    override fun acknowledgeDispatchTask(assignedTasksPost: AssignedTasksPost, loadDataCallback: LoadDataCallback<List<AcknowledgeTask>>) {
        val agentId = preferences.agentId
        if (agentId != null) {
            val apiService = createWebApiService(executor, loadDataCallback, type = OkHttClientFactory.RequestType.LOW_LATENCY_REQUEST)
            queueCall(apiService?.acknowledgeTaskDispatch(agentId, assignedTasksPost), loadDataCallback)
        } else {
            loadDataCallback.onFailure(IllegalArgumentException("Agent id must not be null."))
        }
    }


    /**
     * Task downloads need the Date adapter so dates in the response are parsed by DateSerializer,
     * and they use the high-latency client because the payload can be large.
     */
    override fun downloadTask(request: AssignedTasksPost, loadDataCallback: LoadDataCallback<List<Task>>) {
        val agentId = preferences.agentId
        if (agentId != null) {
            // Register type adapters for custom objects
            val gsonBuilder = GsonBuilder().apply {
                registerTypeAdapter(Date::class.java, DateSerializer())
            }
            val gson = gsonBuilder.create()
            val apiService = createWebApiService(executor, loadDataCallback, gson, OkHttClientFactory.RequestType.HIGH_LATENCY_REQUEST)
            queueCall(apiService?.downloadTask(agentId, request), loadDataCallback)
        } else {
            loadDataCallback.onFailure(IllegalArgumentException("Agent id must not be null."))
        }
    }

    /**
     * Fetches task stubs as API models and converts each one to the domain TaskStub before
     * reporting, so callers never see TaskStubApiModel.
     */
    override fun getAllTaskStubs(loadDataCallback: LoadDataCallback<List<TaskStub>>) {
        val agentId = preferences.agentId

        // This adapter callback is what the request reports to. Failures pass straight through,
        // and a null list stays null instead of becoming empty.
        val apiCallback = object : LoadDataCallback<List<TaskStubApiModel>> {
            override fun onFailure(e: Exception) {
                loadDataCallback.onFailure(e)
            }

            override fun onSuccess(data: List<TaskStubApiModel>?) {
                loadDataCallback.onSuccess(data?.map { it.toTaskStub() })
            }
        }

        if (agentId != null) {
            // Register type adapters for custom objects.
            // Without doing this, the `Date` associated to each task stub could not be de-serialized
            val gsonBuilder = GsonBuilder().apply {
                registerTypeAdapter(Date::class.java, DateSerializer())
            }
            val gson = gsonBuilder.create()
            val apiService = createWebApiService(executor, apiCallback, gson, OkHttClientFactory.RequestType.HIGH_LATENCY_REQUEST)
            queueCall<List<TaskStubApiModel>>(
                apiService?.findAllTaskStub(
                    agentId,
                    3,
                    true
                ), apiCallback
            )
        } else {
            // The missing-agent failure goes to the caller's callback directly, since no request
            // was made.
            loadDataCallback.onFailure(IllegalArgumentException("Agent id must not be null"))
        }
    }

    override fun downloadUnreadMessages(loadDataCallback: LoadDataCallback<List<Message>>) {
        // The API is built before the agent check, so a blank base URL is reported even when the
        // agent ID is also missing.
        val apiService = createWebApiService(executor, loadDataCallback)
        val agentId = preferences.agentId
        if (agentId != null) {
            queueCall(apiService?.downloadUnreadMessage(agentId), loadDataCallback)
        } else {
            loadDataCallback.onFailure(Exception("Missing Agent ID"))
        }
    }

    override fun sendMessage(message: Message, loadDataCallback: LoadDataCallback<Message>) {
        val apiService = createWebApiService(executor, loadDataCallback)
        try {
            queueCall(apiService?.sendMessage(message), loadDataCallback)
        } catch (e: Exception) {
            loadDataCallback.onFailure(e)
        }

    }

    /**
     * Sends all device events in one blocking request. Each event is then marked with the success
     * flag of every response entry whose requestId matches its own. Events with no matching entry
     * keep their previous syncSuccessfully value. For example, events A and B sent with a response
     * containing only A as success leave B unchanged.
     */
    override fun sendDeviceUpdate(deviceEvents: List<DeviceEvent>, loadDataCallback: LoadDataCallback<List<DeviceEvent>>) {
        val apiService = createWebApiService(executor, loadDataCallback, type = OkHttClientFactory.RequestType.HIGH_LATENCY_REQUEST)
        try {
            // execute runs the request on the current thread, so this method must not be called on
            // the main thread.
            val response = apiService?.updateDeviceEvent(deviceEvents)?.execute()
            response?.body()?.forEach { eventResponse: DeviceEventResponseViewModel ->
                deviceEvents.filter { deviceEvent: DeviceEvent ->
                    eventResponse.requestId == deviceEvent.requestId
                }.forEach {
                    it.syncSuccessfully = eventResponse.success
                }

            }
        } catch (e: Exception) {
            loadDataCallback.onFailure(e)
            return
        }
        // This runs only when the request did not throw, so a failed request reports failure
        // alone.
        loadDataCallback.onSuccess(deviceEvents)
    }

    /**
     * The agent ID comes from the registration object, not from preferences, so the registration
     * must already carry it.
     */
    override fun updateFcmRegistation(googleRegistration: GoogleRegistration, loadDataCallback: LoadDataCallback<Void?>) {
        val apiService = createWebApiService(executor, loadDataCallback)
        val agentId = googleRegistration.agentId
        if (agentId != null) {
            queueCall(apiService?.updateFcmRegistrationId(
                agentId,
                googleRegistration
            ), loadDataCallback)
        } else {
            loadDataCallback.onFailure(Exception("Missing agent ID"))
        }
    }

    /**
     * Uploads each geolocation in its own blocking request and records the outcome on the
     * location's syncSuccessfully field. It always finishes with onSuccess on the full map, so
     * callers check each location's flag rather than expecting a failure callback for individual
     * uploads.
     */
    override fun updateUserLocation(agentGeolocations: HashMap<AgentGeolocation, DeviceEvent>, loadDataCallback: LoadDataCallback<HashMap<AgentGeolocation, DeviceEvent>>) {
        // Runs the synchronous login with the stored credentials. Its Boolean result is ignored,
        // and the uploads below go ahead whether or not it succeeded.
        fun doLogin() {
            val loginRequest = LoginModel(preferences.lastUserName, preferences.lastPassword, preferences.tenantKey)
            try {
                login(loginRequest)
            } catch (e: IOException) {
                loadDataCallback.onFailure(e)
            }
        }

        // This check matches the one in queueCall, but here the login happens inline because the
        // uploads below bypass queueCall.
        if (!preferences.isLoggedInOnline && HttpUtil.isNetworkAvailable()) {
            Logger.i(TAG, "User logged in offline but network connection is available. Performing background login.")
            doLogin()
        }

        val failedUploads = HashMap<AgentGeolocation, Exception>()
        for (location in agentGeolocations.keys) {
            // A new Gson and API are built for every location. The Date adapter is needed so the
            // location's timestamps are serialized by DateSerializer.
            val gsonBuilder = GsonBuilder().apply {
                registerTypeAdapter(Date::class.java, DateSerializer())
            }
            val gson = gsonBuilder.create()
            val apiService = createWebApiService(executor, loadDataCallback, gson)

            val call = apiService?.updateAgentGeolocation(location)
            // This is a synchronous request.
            // We use `execute` as opposed to `enqueue`.
            try {
                val r = call?.execute()
                // isSuccessful is null when no call could be created, so syncSuccessfully can end
                // up true, false or null.
                location.syncSuccessfully = r?.isSuccessful
            } catch (e: Exception) {
                Logger.e(TAG, "Error while synching location", e)
                location.syncSuccessfully = false
                failedUploads[location] = e // Add failure then move on to the next location
            }
        }

        // Since this is a synchronous call, do processing using the same thread
        val unknownFailures = failedUploads.count { (location, exception) ->
            location.syncSuccessfully == false && exception !is UnknownHostException
        }
        if (unknownFailures > 0) {
            Logger.w(TAG, "$unknownFailures of ${agentGeolocations.size} location(s) failed to sync.")
        }

        loadDataCallback.onSuccess(agentGeolocations)
    }

    /**
     * Requests an OTP for a mobile number; exceptions raised while creating or queueing the call
     * go to the callback.
     */
    override fun requestMobileNoOTP(mobileNoModel: MobileNumberOtpRequestModel, loadDataCallback: LoadDataCallback<MobileNumberOtpResponseModel>) {
        val apiService = createWebApiService(executor, loadDataCallback)
        try {
            queueCall(apiService?.requestMobileNoOTP(mobileNoModel), loadDataCallback)
        } catch (e: Exception) {
            loadDataCallback.onFailure(e)
        }

    }

    /**
     * Validates an OTP by sending the phone number and code as separate arguments, not the whole
     * model.
     */
    override fun validateMobileNoOTP(mobileNoModel: MobileNumberOtpRequestModel, loadDataCallback: LoadDataCallback<Void>) {
        val apiService = createWebApiService(executor, loadDataCallback)
        try {
            val code: String = mobileNoModel.code ?: return
            queueCall(apiService?.validateMobileNoOTP(mobileNoModel.phoneNumber, code), loadDataCallback)
        } catch (e: Exception) {
            loadDataCallback.onFailure(e)
        }

    }

    /**
     * Blocking login used for background re-authentication. It returns true only when the
     * authenticate call and the XSRF request both succeed. Any exception from authentication is
     * logged and turned into false, and an XSRF failure falls through to false.
     */
    @Throws(IOException::class)
    override fun login(loginModel: LoginModel): Boolean {
        // Ensure our cookie jar is clean
        PersistentCookieJar.getInstance().clearCookies()

        // No callback is passed, so a blank base URL yields a null service and a null response,
        // and the method returns false.
        val apiService = createWebApiService(executor)
        var authResponse: retrofit2.Response<AuthenticateModel>? = null
        try {
            authResponse = apiService?.login(loginModel)?.execute()
        } catch (e: Exception) {
            Logger.w(TAG, "Login authenticate request failed. ${e.getStackTraceString()}")
            return false
        }

        // An unsuccessful HTTP status leaves isLoggedInOnline untouched and returns false. An
        // exception thrown here ends the method before the XSRF step.
        if (authResponse != null && authResponse.isSuccessful) {
            // Successfully authorized.
            // Now try to get an XSRF cookie
            try {
                val xsrfResponse = requestXsrfToken()
                if (xsrfResponse != null && xsrfResponse.isSuccessful) {
                    // Successfully logged in and received an XSRF
                    preferences.isLoggedInOnline = true
                    return true
                }
            } catch (e: Exception) { } // Ignore network error. Fall through and return `false`
        }
        return false
    }

    /**
     * Asynchronous login used by performLogin and by callers. After authentication succeeds, the
     * XSRF request runs inside onRequestSuccess, and only its success sets the online flag.
     */
    override fun login(loginModel: LoginModel, loadDataCallback: LoadDataCallback<AuthenticateModel>) {
        PersistentCookieJar.getInstance().clearCookies()
        val apiService = createWebApiService(executor, loadDataCallback)
        val call = apiService?.login(loginModel)
        call?.enqueue(object : RetrofitCallback<AuthenticateModel>(requestManager, loadDataCallback) {
            override fun onRequestSuccess(result: AuthenticateModel): Boolean {
                try {
                    // requestXsrfToken blocks, so this step runs on the thread that delivers
                    // Retrofit callbacks, which is the executor passed to createWebApiService.
                    val response = requestXsrfToken()
                    if (response?.isSuccessful == true) {
                        preferences.isLoggedInOnline = true
                        return true
                    } else {
                        return false
                    }
                } catch (e: Exception) {
                    // Exceptions from the XSRF request are reported directly here, and false is
                    // also returned to RetrofitCallback.
                    loadDataCallback.onFailure(e)
                    return false
                }
            }
        })
        addToInFlightCalls(call)
    }

    /**
     * Cookies are cleared on both success and failure, so the local session cookies are dropped
     * whatever the server answers.
     */
    override fun logout(loadDataCallback: LoadDataCallback<String>) {
        val apiService = createWebApiService(executor, loadDataCallback)
        val call = apiService?.logout()
        call?.enqueue(object : RetrofitCallback<String>(requestManager, loadDataCallback) {
            override fun onRequestSuccess(s: String): Boolean {
                PersistentCookieJar.getInstance().clearCookies()
                return true
            }

            override fun onFailure(call: Call<String>, t: Throwable) {
                PersistentCookieJar.getInstance().clearCookies()
                super.onFailure(call, t)
            }
        })
        addToInFlightCalls(call)
    }

    @Throws(IOException::class)
    internal fun requestXsrfToken(): Response<Void>? {
        val apiService = createWebApiService(executor)
        val request = apiService?.getXsrfToken()
        return request?.execute()
    }

    /**
     * Requests the config bundle for a flag and, when given, a URL-encoded last-modified date,
     * over the high-latency client.
     */
    override fun downloadConfigBundle(flag: String, lastModifiedDate: String?, loadDataCallback: LoadDataCallback<ConfigBundle>) {
        val apiService = createWebApiService(executor, loadDataCallback, type = OkHttClientFactory.RequestType.HIGH_LATENCY_REQUEST)
        var lastModified: String? = null
        try {
            // A null lastModifiedDate is not encoded and is sent as a null last-modified value.
            lastModified = lastModifiedDate?.let { URLEncoder.encode(it, "UTF-8") }
        } catch (e: UnsupportedEncodingException) {
            // If encoding throws, lastModified is still null, so the bundle is requested without a
            // last-modified value rather than aborting.
            Logger.w(TAG, "Error while encoding last modified date: $lastModifiedDate")
            queueCall(apiService?.configBundle(flag, lastModified), loadDataCallback)
            return // Early return - do nothing here. Just execute the request
        }

        queueCall(apiService?.configBundle(flag, lastModified), loadDataCallback)
    }

    /**
     * Needs the tenant ID from preferences; without it no request is sent and the callback fails.
     */
    override fun downloadPasswordPolicy(loadDataCallback: LoadDataCallback<AuthSetup>) {
        val apiService = createWebApiService(executor, loadDataCallback)
        val tenantId = preferences.tenantId
        if (tenantId != null) {
            queueCall(apiService?.getPasswordPolicy(tenantId), loadDataCallback)
        } else {
            loadDataCallback.onFailure(Exception("Missing tenant ID"))
        }
    }

    /**
     * Unlike most calls here, this one takes its ID as a parameter and does not read any ID from
     * preferences.
     */
    override fun getRefDataValueDownloadCount(mobileNoTaskId: Int, loadDataCallback: LoadDataCallback<RefDataDownloadCount>) {
        val apiService = createWebApiService(executor, loadDataCallback)
        queueCall(apiService?.getRefDataValueDownloadCount(mobileNoTaskId), loadDataCallback)
    }

    /**
     * Submits task action updates in one of two ways, chosen by the AttachmentSubmission bit in
     * appCompatFlags. Any exception thrown while building or queueing the request is reported to
     * the callback.
     */
    override fun uploadTaskByTaskActionUpdateDetails(request: TaskUploadRequest, loadDataCallback: LoadDataCallback<List<TaskActionUpdateResult>>) {
        try {
            val gsonBuilder = GsonBuilder().apply {
                // Register type adapters for custom objects
                registerTypeAdapter(FormField::class.java, FormFieldSerializer())
                registerTypeAdapter(Date::class.java, DateSerializer())
            }
            val gson = gsonBuilder.create()
            val apiService = createWebApiService(executor, loadDataCallback, gson, OkHttClientFactory.RequestType.HIGH_LATENCY_REQUEST)

            // Check whether attachments are submitted separately from the task
            val flags = preferences.appCompatFlags
            // Kotlin's infix and binds tighter than ==, so this reads as (flags and bit) == 0. For
            // example, flags 0 means fallback mode is used.
            val fallback = flags and AppCompatFlags.AttachmentSubmission.flag == 0 // Don't upload attachments separately. Fallback to traditional multipart submission.
            val taskSubmission: String
            val multi: TaskMultipartBuilder
            // Fallback mode sends the JSON task plus all photos, e-signatures and attachments as
            // parts of a single multipart request.
            if (fallback) {
                val taskActionUpdateViewModel = TaskActionUpdateViewModel()
                taskActionUpdateViewModel.details = request.taskActionUpdateDetails
                taskSubmission = gson.toJson(taskActionUpdateViewModel)
                multi = TaskMultipartBuilder()
                    .addJsonTask(taskSubmission, (preferences.appCompatFlags and AppCompatFlags.GzipTaskSubmission.flag) != 0)
                if (request.taskActionUpdateDetailAttachments != null) {
                    multi.addImages(request.taskActionUpdateDetailAttachments!!.photoFields)
                        .addEsignatures(request.taskActionUpdateDetailAttachments!!.eSignatures)
                        .addAttachments(request.taskActionUpdateDetailAttachments!!.taskAttachments)
                }
                val call = apiService?.uploadTask(multi.getParts())
                queueCall(call, loadDataCallback)
            } else {
                //
                // Step 1: POST each attachment separately
                //  If successful, update the matching task attachments accordingly
                //
                var attachmentCount = 0
                // In separate-submission mode each map entry is uploaded alone with a blocking
                // request before the task JSON is sent.
                val taskAttachmentMap = request.taskActionUpdateDetailAttachments?.taskAttachmentMap
                val total = taskAttachmentMap?.size
                val iterator = (taskAttachmentMap ?: emptyMap()).iterator()
                while (iterator.hasNext()) {
                    val mapEntry = iterator.next()
                    // A null attachment leaves call null, so the upload is logged as failed and
                    // the loop moves on.
                    val attachment = TaskMultipartBuilder.getAttachment(mapEntry.value)

                    try {
                        var call: Call<List<AttachmentUpdateResult>>? = null
                        if (attachment != null && apiService != null) {
                            call = apiService.uploadAttachment(listOf(attachment))
                        }
                        val response = call?.execute()
                        if (response != null && response.isSuccessful) {
                            // Only the first result is used, because each request carries exactly
                            // one attachment.
                            val result = response.body()?.get(0)
                            if (result != null) {
                                // Writes the server ID back onto the matching task attachments.
                                // The later filter relies on these IDs to decide which updates are
                                // complete.
                                updateTaskAttachments(request.taskActionUpdateDetails!!, result)
                                attachmentCount++
                            } else {
                                Logger.e(TAG, "Failed to find uploaded attachment '${mapEntry.value.fileName}' from local list.")
                                continue
                            }
                        } else {
                            Logger.e(TAG, "Failed to upload attachment: '${mapEntry.value.fileName}'")
                        }
                    } catch (e: Exception) {
                        // Exceptions for one attachment are logged and skipped, so the remaining
                        // attachments are still tried and the count stays short by one.
                        Logger.w(TAG, "Failed to upload attachment. $e")
                    }
                }

                // The arguments are passed in swapped order relative to the parameter names: total
                // (number of map entries, null when no attachments were sent) lands in
                // attachmentCount and the upload count in taskCount. With no attachment map the
                // total is taken as zero, so all details are sent.
                val updates = getValidTaskActionUpdates(total ?: 0, attachmentCount, request.taskActionUpdateDetails)

                // Step 2: Post the message
                val taskActionUpdateViewModel = TaskActionUpdateViewModel()
                // Example: 3 map entries with 2 uploads means 3 versus 2 in
                // getValidTaskActionUpdates, so only tasks with no ID-less attachment are
                // submitted.
                taskActionUpdateViewModel.details = updates
                taskSubmission = gson.toJson(taskActionUpdateViewModel)
                multi = TaskMultipartBuilder()
                    .addJsonTask(taskSubmission, (preferences.appCompatFlags and AppCompatFlags.GzipTaskSubmission.flag) != 0)
                val call = apiService?.uploadTask(multi.getParts())
                queueCall(call, loadDataCallback)
            }
        } catch (e: Exception) {
            loadDataCallback.onFailure(e)
        }

    }

    /**
     * Sends the update model wrapped in UpdateTasksModel through syncTask with Date serialization,
     * over the high-latency client. Exceptions are reported to the callback.
     */
    override fun uploadTaskByUpdateTaskModel(request: TaskUploadRequest, loadDataCallback: LoadDataCallback<Void>) {
        try {
            if (request.updateTaskModel != null) {
                val updateTaskModel = request.updateTaskModel!!
                val updateTasksModel = UpdateTasksModel(updateTaskModel)
                val gsonBuilder = GsonBuilder().apply { registerTypeAdapter(Date::class.java, DateSerializer()) }
                val gson = gsonBuilder.create()
                val apiService = createWebApiService(executor, loadDataCallback, gson, OkHttClientFactory.RequestType.HIGH_LATENCY_REQUEST)
                // This creates and resets the duration calculator keyed "UploadTaskRequest" just
                // before the request is queued.
                DurationCalculator.newCalculator("UploadTaskRequest")
                DurationCalculator.resetCalculator("UploadTaskRequest")
                queueCall(apiService?.syncTask(updateTasksModel), loadDataCallback)
            }
        } catch (e: Exception) {
            loadDataCallback.onFailure(e)
        }
    }


    /**
     * Returns the task action updates to submit.
     *
     * When every attachment was uploaded, all updates are returned; otherwise only the
     * updates whose task has no attachment left without an ID.
     */
    private fun getValidTaskActionUpdates(attachmentCount: Int?, taskCount: Int, taskUpdates: List<TaskActionUpdateDetail>?): List<TaskActionUpdateDetail> {
        // The uploader always passes a non-null count, so in practice only a null detail list
        // produces the empty result here.
        if (attachmentCount == null || taskUpdates == null) return emptyList()
        val validatedUpdates = ArrayList<TaskActionUpdateDetail>()

        // In the event our attachment count and task count are the same.
        // It is 'safe' to assume the same task updates are valid
        if (attachmentCount == taskCount)
            // toList returns a copy, so the caller gets a list separate from the request's own
            // list.
            return taskUpdates.toList()
        else {
            // In the mismatch case, details with a null task are dropped along with incomplete
            // ones.
            taskUpdates.forEach {
                val taskModel = it.task
                if (taskModel != null && !hasMissingAttachment(taskModel)) {
                    validatedUpdates.add(it)
                }
            }
        }
        return validatedUpdates
    }

    // A task is incomplete while any remark, task or photo/e-signature field attachment lacks a server ID
    private fun hasMissingAttachment(task: Task): Boolean {
        // A remark counts as missing only if it has an attachment without an ID. Remarks with no
        // attachment never count.
        val missingRemarkAttachments = task.remarks?.filter {
            it.attachment != null && it.attachment?.id == null
        }
        val missingAttachments = task.attachments?.filter {
            it.id == null
        }

        val forms = ArrayList<FormField>()
        task.forms?.forEach {
            it.fields?.forEach {
                // Only photo and e-signature fields are checked. Other field types, and fields
                // with no attachment, are ignored.
                if ((it.type == FieldType.PHOTO.intValue || it.type == FieldType.ESIGNATURE.intValue) && it.attachment != null) {
                    if (it.attachment?.id == null) {
                        forms.add(it)
                    }
                }
            }
        }

        // For example, a task with one ID-less photo field and nothing else missing gives true, so
        // its update is held back.
        return !missingRemarkAttachments.isNullOrEmpty() || !missingAttachments.isNullOrEmpty() || forms.size > 0
    }

    override fun downloadContacts(loadDataCallback: LoadDataCallback<List<UserContact>>) {
        val apiService: WebApi?
        try {
            apiService = createWebApiService(executor, loadDataCallback)
            val call = apiService?.contacts()
            queueCall(call, loadDataCallback)
        } catch (e: Exception) {
            loadDataCallback.onFailure(e)
        }
    }

    override fun checkVersionUpdate(loadDataCallback: LoadDataCallback<VersionModel>) {
        val apiService = createWebApiService(executor, loadDataCallback, type = OkHttClientFactory.RequestType.UNAUTHORIZED_REQUEST)
        queueCall(apiService?.checkVersion(), loadDataCallback, false)
    }

    override fun backgroundPing(loadDataCallback: LoadDataCallback<Void>) {
        val apiService = createWebApiService(executor, loadDataCallback)
        queueCall(apiService?.backgroundPing(), loadDataCallback)
    }

    override fun foregroundPing(loadDataCallback: LoadDataCallback<Void>) {
        val apiService = createWebApiService(executor, loadDataCallback)
        queueCall(apiService?.foregroundPing(), loadDataCallback)
    }

    override fun changeUserPassword(passwordModel: PasswordModel, loadDataCallback: LoadDataCallback<Void>) {
        val apiService = createWebApiService(executor, loadDataCallback)
        try {
            queueCall(apiService?.changePassword(passwordModel), loadDataCallback)
        } catch (e: Exception) {
            loadDataCallback.onFailure(e)
        }

    }

    private fun <T> performLogin(originalCall: Call<T>?, originalLoadDataCallback: LoadDataCallback<T>) {
        val model = LoginModel(preferences.lastUserName, preferences.lastPassword, preferences.tenantKey)
        login(model, object : LoadDataCallback<AuthenticateModel> {
            override fun onSuccess(data: AuthenticateModel?) {
                // Now we can perform our original request
                originalCall?.enqueue(RetrofitCallback(requestManager, originalLoadDataCallback))
                addToInFlightCalls(originalCall)
            }

            override fun onFailure(e: Exception) {
                originalLoadDataCallback.onFailure(e)
            }
        })
    }

    private fun <T> queueCall(call: Call<T>?, callback: LoadDataCallback<T>) {
        if (call != null) {
            queueCall(call, callback, true)
        }
    }

    private fun <T> queueCall(call: Call<T>?, callback: LoadDataCallback<T>, shouldLogin: Boolean) {
        if (shouldLogin && !preferences.isLoggedInOnline && HttpUtil.isNetworkAvailable()) {
            Logger.i(TAG, "User logged in offline but network connection is available. Performing background login.")
            performLogin(call, callback)
        } else {
            call?.enqueue(object : RetrofitCallback<T>(requestManager, callback) {
                override fun onFailure(call: Call<T>, t: Throwable) {
                    super.onFailure(call, t)
                    val context = LocationAwareApplication.context
                    InternetSpeedAnalyzerService.startServiceFrom(context)
                }
            })
            addToInFlightCalls(call)
        }
    }

    /**
     * Builds a new Retrofit WebApi for a single request. A blank base URL is reported to the
     * optional callback and gives null, and every caller's ?. chain then skips the request.
     */
    private fun createWebApiService(
        executor: Executor,
        callback: LoadDataCallback<*>? = null,
        gson: Gson? = null,
        type: OkHttClientFactory.RequestType = OkHttClientFactory.RequestType.LOW_LATENCY_REQUEST
    ): WebApi? {
        if (preferences.baseUrl.isBlank()) {
            callback?.onFailure(Exception("No base URL"))
            return null
        }

        // The unauthorized-request interceptor is handed over separately from the general list,
        // along with the request type that selects the client.
        val authenticatedRequestInterceptors = listOf<Interceptor>(unauthorizedRequestInterceptor)
        val interceptors = listOf<Interceptor>(customRequestHeaderInterceptor, networkLogger)
        // Without a custom Gson the converter factory is built with its default constructor;
        // otherwise it uses the given Gson, including any type adapters registered on it.
        val converterFactory = when (gson) {
            null -> CormantJsonConverterFactory()
            else -> CormantJsonConverterFactory(gson)
        }


        val retrofit = Retrofit.Builder().apply {
            // API_PREFIX is appended directly to the stored base URL, so the stored value must end
            // in a form that joins correctly with the prefix.
            baseUrl(preferences.baseUrl + WebApi.API_PREFIX)
            addConverterFactory(converterFactory)
            // Retrofit callbacks are delivered on this executor, which is also where the blocking
            // XSRF call in the asynchronous login runs.
            callbackExecutor(executor)
            client(OkHttClientFactory.getInstance(remoteConfig).getOkHttpClient(type, authenticatedRequestInterceptors, interceptors))
        }.build()

        return retrofit.create(WebApi::class.java)
    }

    /**
     * Copies the server ID, and for most types the web path and length, onto every ID-less item
     * whose file name matches the upload. Because it does not stop at the first match, duplicate
     * names across details all get the same ID.
     */
    private fun updateTaskAttachments(activities: List<TaskActionUpdateDetail>, result: AttachmentUpdateResult) {
        var success = false
        for (taskDetail in activities) {
            val task = taskDetail.task
            task?.remarks?.forEach {
                if (it.attachment != null && it.attachment?.id == null) {
                    if (it.attachment?.fileName == result.fileName) {
                        it.attachment?.id = result.id
                        it.attachment?.webPath = result.id
                        // A null length from the server is stored as 0.
                        it.attachment?.length = result.length?.toInt() ?: 0
                        success = true
                    }
                }
            }

            task?.attachments?.forEach {
                if (it.id == null && it.fileName == result.fileName) {
                    it.id = result.id
                    it.webPath = result.id
                    it.length = result.length?.toInt() ?: 0
                    success = true
                }
            }

            task?.forms?.forEach {
                it.fields?.forEach {
                    val attachment = it.attachment
                    if (it.type == FieldType.PHOTO.intValue && attachment != null) {
                        // Photo fields match on fileName and receive only the ID. Their webPath
                        // and length are left unchanged.
                        if (attachment.id == null && attachment.fileName == result.fileName) {
                            it.attachment?.id = result.id
                            success = true
                        }
                    } else if (it.type == FieldType.ESIGNATURE.intValue && attachment != null) {
                        // E-signature fields are matched on mobileFileName rather than fileName.
                        if (attachment.id == null && attachment.mobileFileName == result.fileName) {
                            it.attachment?.id = result.id
                            it.attachment?.webPath = result.id
                            it.attachment?.length = result.length?.toInt() ?: 0
                            success = true
                        }
                    }
                }
            }
        }

        // A result that matched nothing is only logged. The attachment still counted as uploaded,
        // which can make the counts equal in getValidTaskActionUpdates.
        if (!success) {
            Logger.e(TAG, "Uploaded attachment '${result.fileName}' could not be associated with any task attachment.")
        }
    }


    companion object {
        private val TAG = MPowerWebService::class.java.simpleName
        /**
         * Holds the single service instance, created on the first getInstance call.
         */
        private var instance: WebService? = null

        /**
         * Only the first call's executor, preferences, remote config and request manager are used;
         * later calls return that instance and ignore their arguments.
         */
        fun getInstance(executor: Executor, preferences: SessionValuesDataSource, remoteConfig: RemoteConfigDataSource, requestManager: RequestManager<Call<*>>): WebService {
            if (instance == null) {
                instance = MPowerWebService(executor, preferences, remoteConfig, requestManager)
            }
            return instance!!
        }
    }
}
