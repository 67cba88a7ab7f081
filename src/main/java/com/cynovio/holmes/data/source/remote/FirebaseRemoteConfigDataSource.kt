/*
 * Serves app settings from the Firebase Remote Config singleton. Each property reads its key on
 * every access, so values change once a fetch is activated or defaults are set. Plain values come
 * straight from getString, getLong or getBoolean. JSON-valued keys for logging and network
 * settings are parsed through private getters that fall back to default-constructed objects. load
 * fetches and activates remote values, and on failure applies the defaults resource when one was
 * given; loadDefaults only applies that resource. Reads made before either call return whatever
 * the singleton already holds.
 */
package com.cynovio.holmes.data.source.remote

import com.cynovio.holmes.commons.data.source.LoadDataCallback
import com.cynovio.holmes.commons.logs.Logger
import com.cynovio.holmes.commons.util.GsonUtil
import com.cynovio.holmes.data.source.RemoteConfigDataSource
import com.cynovio.holmes.model.AuthParams
import com.cynovio.holmes.model.LogParams
import com.cynovio.holmes.model.NetworkParams
import com.google.firebase.remoteconfig.FirebaseRemoteConfig

class FirebaseRemoteConfigDataSource : RemoteConfigDataSource {

    private val remoteConfig: FirebaseRemoteConfig
    /**
     * XML resource id handed to setDefaults. It stays null with the no-argument constructor, in
     * which case loadDefaults fails and a failed load applies no defaults.
     */
    private var defaultsXml: Int? = null

    /**
     * Runs before either secondary constructor body, so remoteConfig is set whichever constructor
     * is used.
     */
    init {
        this.remoteConfig = FirebaseRemoteConfig.getInstance()
    }

    constructor()

    constructor(defaultsXml: Int) {
        this.defaultsXml = defaultsXml
    }

    private val authParams: List<AuthParams>
        get() {
            // Parsed fresh on each read from the JSON array stored under the auth URLs key. Unlike
            // the other JSON getters, there is no catch or default object here.
            val value = remoteConfig.getString(KEY_USE_AUTH_URLS)
            return GsonUtil.listFromJson(value, Array<AuthParams>::class.java)
        }

    /**
     * Parsed again on every read, so each log-related property decodes the JSON anew. A parse
     * exception is logged, and a default LogParams is returned, as it is for a null result.
     */
    private val logParams: LogParams
        get() {
            var logParams: LogParams? = null
            val value = remoteConfig.getString(KEY_LOG_PARAMS)
            try {
                logParams = GsonUtil.fromJson(value, LogParams::class.java, null)
            } catch (e: Exception) {
                // The tag is GsonUtil's class name, so the log entry names the conversion helper
                // rather than this class.
                Logger.e(GsonUtil.javaClass.simpleName, "Error encountered on content conversion (fromJson): $e")
            }

            return logParams ?: LogParams()
        }

    /**
     * Same decode-or-default pattern as logParams, feeding the timeout, batch size, upload
     * interval and sample file properties.
     */
    private val networkParams: NetworkParams
        get() {
            var networkParams: NetworkParams? = null
            val value = remoteConfig.getString(KEY_NETWORK_PARAMS)
            try {
                networkParams = GsonUtil.fromJson(value, NetworkParams::class.java, null)
            } catch (e: Exception) {
                Logger.e(GsonUtil.javaClass.simpleName, "Error encountered on content conversion (fromJson): $e")
            }

            return networkParams ?: NetworkParams()
        }

    override val authClientId: String
        get() = remoteConfig.getString(KEY_AUTH_CLIENT_ID)

    override val authClientSecret: String
        get() = remoteConfig.getString(KEY_AUTH_CLIENT_SECRET)

    override val authUrls: List<AuthParams>
        get() = authParams

    override val bugfenderKey: String
        get() = logParams.bugfenderKey

    override val configId: String
        get() = remoteConfig.getString(KEY_CONFIG_ID)

    override val connectionRequestTimeoutInSeconds: Long
        get() = networkParams.connectionRequestTimeoutInSeconds

    override val cormantUrl: String
        get() = remoteConfig.getString(KEY_CORMANT_URL)

    override val deviceEventBatchSize: Int
        get() = networkParams.deviceEventBatchSize

    override val diagnosticsKey: String
        get() = remoteConfig.getString(KEY_DIAGNOSTICS_KEY)

    override val highLatencyRequestTimeoutInSeconds: Long
        get() = networkParams.highLatencyRequestTimeoutInSeconds

    override val lastFetchStatus: String
        get() = when (remoteConfig.info.lastFetchStatus) {
            -1 -> "Success"
            0 -> "No Fetch Yet"
            1 -> "Failure"
            2 -> "Throttled"
            else -> "Unknown"
        }

    override val lastFetchTime: Long
        get() = remoteConfig.info.fetchTimeMillis

    override val learnMoreUrl: String
        get() = remoteConfig.getString(KEY_LEARN_MORE_URL)

    override val locationMaxAgeInMillis: Long
        get() = remoteConfig.getLong(KEY_MAX_LOCATION_AGE)

    override val logLevel: Int
        get() = logParams.logLevel

    override val lowLatencyRequestTimeoutInSeconds: Long
        get() = networkParams.lowLatencyRequestTimeoutInSeconds

    override val maxLogFileSize: Long
        get() = logParams.maxLogFileSize

    override val messagePollInterval: Long
        get() = remoteConfig.getLong(KEY_MESSAGE_POLL_INTERVAL)

    override val messagePollIntervalContacts: Long
        get() = remoteConfig.getLong(KEY_MESSAGE_POLL_INTERVAL_CONTACTS)

    override val messagePollIntervalConversation: Long
        get() = remoteConfig.getLong(KEY_MESSAGE_POLL_INTERVAL_CONVERSATION)

    /**
     * Narrowed from Long with toInt, which keeps only the low 32 bits, so values beyond the Int
     * range wrap.
     */
    override val notificationDaysValidity: Int
        get() = remoteConfig.getLong(KEY_NOTIFICATION_DAYS_VALIDITY).toInt()

    override val pingInterval: Long
        get() = remoteConfig.getLong(KEY_PING_INTERVAL)

    override val refDataValueDumpThreshold: Long
        get() = remoteConfig.getLong(REFDATA_THRESHOLD_KEY)

    override val referenceDataTableBatchSize: Long
        get() = remoteConfig.getLong(KEY_REFERENCE_DATA_TABLE_BATCH_SIZE)

    override val referenceDataValueBatchSize: Long
        get() = remoteConfig.getLong(KEY_REFERENCE_DATA_VALUE_BATCH_SIZE)

    override val sampleFile: String
        get() = networkParams.speedTestSampleFile

    /**
     * Declared nullable, but getBoolean returns a plain Boolean, so this never yields null.
     */
    override val showLogInLinks: Boolean?
        get() = remoteConfig.getBoolean(KEY_SHOW_LOGIN_LINKS)

    override val showPrivacyPolicyLink: Boolean?
        get() = remoteConfig.getBoolean(KEY_SHOW_PRIVACY_POLICY_LINK)

    override val supportEmail: String
        get() = remoteConfig.getString(KEY_CORMANT_SUPPORT_EMAIL)

    override val taskDownloadSize: Long
        get() = remoteConfig.getLong(KEY_TASK_DOWNLOAD_BATCH_SIZE)

    override val taskEventUploadIntervalInSeconds: Int
        get() = networkParams.taskEventUploadIntervalInSeconds

    override val taskUploadBatchSize: Int
        get() = networkParams.taskUploadBatchSize

    override val trialUrl: String
        get() = remoteConfig.getString(KEY_TRIAL_URL)

    override val isAnalyticsEnabled: Boolean
        get() = remoteConfig.getBoolean(KEY_ANALYTICS_ENABLED)

    /**
     * Case-insensitive substring test. For example, a config id of "QA_Default_Env" lowercases to
     * "qa_default_env" and gives true.
     */
    override val isFromDefault: Boolean
        get() = configId.toLowerCase().contains("default_env")

    override val isLogFileEnabled: Boolean
        get() = logParams.logFileEnabled

    override val isPreRelease: Boolean
        get() = remoteConfig.getBoolean(KEY_IS_PRE_RELEASE)

    override fun load(callback: LoadDataCallback<Void>) {
        // 10800 seconds is three hours; fetch serves cached values while the last fetch is younger
        // than this.
        var fetchIntervalInSeconds = 10800L

        // No caching of fetched values while developer mode is enabled
        if (remoteConfig.info.configSettings.isDeveloperModeEnabled) {
            fetchIntervalInSeconds = 0
        }

        remoteConfig.fetch(fetchIntervalInSeconds)
            .addOnCompleteListener { task ->
                if (task.isSuccessful) {
                    // Fetched values stay inactive until this call. Calling onSuccess afterwards
                    // means the callback already sees the new values.
                    remoteConfig.activateFetched()
                    callback.onSuccess(null)
                } else {
                    // Defaults are applied before the failure is reported, so properties read
                    // inside onFailure already reflect them.
                    defaultsXml?.let {
                        remoteConfig.setDefaults(it)
                    } ?: Exception("Default not provided")

                    // Falls back to a generic exception when the task carries none, so onFailure
                    // always receives a non-null exception.
                    callback.onFailure(task.exception ?: Exception("Fetch failed"))
                }
            }
    }

    /**
     * Applies the bundled defaults without any network call, and succeeds whenever a resource id
     * was given.
     */
    override fun loadDefaults(callback: LoadDataCallback<Void>) {
        if (defaultsXml != null) {
            // The !! is needed because defaultsXml is a mutable property and cannot be smart-cast
            // after the null check.
            remoteConfig.setDefaults(defaultsXml!!)
            callback.onSuccess(null)
        } else callback.onFailure(Exception("Default not provided"))
    }

    /**
     * Remote Config key names; the getters above read only some of them.
     */
    companion object {

        private const val KEY_API_URL = "api_url"
        private var KEY_AUTH_CLIENT_ID = "auth_client_id"
        private var KEY_AUTH_CLIENT_SECRET = "auth_client_secret"
        private var KEY_ANALYTICS_ENABLED: String = "analytics_enabled"
        private var KEY_CORMANT_SUPPORT_EMAIL = "support_email"
        private var KEY_CORMANT_URL = "cormant_url"
        private var KEY_LEARN_MORE_URL = "learn_more_url"
        private var KEY_TRIAL_URL = "trial_url"
        private var KEY_CONFIG_ID = "config_id"
        private var KEY_DIAGNOSTICS_KEY = "diagnostics_key"
        private var KEY_IS_PRE_RELEASE = "prerelease_env"
        private var KEY_PING_INTERVAL: String = "ping_interval"
        private const val KEY_LOG_FILE_ENABLED = "log_file_enabled"
        private const val KEY_LOG_LEVEL = "log_level"
        private const val KEY_MAX_LOG_FILE_SIZE = "max_log_file_size"
        private const val KEY_TENANT_KEY = "tenant_key"
        private var KEY_MAX_LOCATION_AGE = "max_location_age_in_millis"
        private var KEY_TASK_DOWNLOAD_BATCH_SIZE = "task_download_batch_size"
        private const val KEY_MESSAGE_IDLE_TIME_TASK_SYNC_INTERVAL = "idle_time_task_sync_interval"
        private var KEY_MESSAGE_POLL_INTERVAL = "message_poll_interval"
        private var KEY_MESSAGE_POLL_INTERVAL_CONVERSATION = "message_poll_interval_conversation"
        private var KEY_MESSAGE_POLL_INTERVAL_CONTACTS = "message_poll_interval_contacts"
        private var KEY_REFERENCE_DATA_VALUE_BATCH_SIZE = "reference_data_value_batch_size"
        private var KEY_REFERENCE_DATA_TABLE_BATCH_SIZE = "reference_data_table_batch_size"
        private var KEY_USE_AUTH_URLS = "auth_urls"
        private var KEY_NOTIFICATION_DAYS_VALIDITY = "notification_days_validity"
        private const val KEY_HAS_OTP = "has_otp"
        private var REFDATA_THRESHOLD_KEY = "reference_data_value_dump_threshold"
        private var KEY_LOG_PARAMS = "log_params"
        private var KEY_SHOW_LOGIN_LINKS = "login_links_show"
        private var KEY_SHOW_PRIVACY_POLICY_LINK = "privacy_policy_shown"
        private var KEY_NETWORK_PARAMS = "network_params"
    }
}
