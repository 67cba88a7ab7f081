/*
 * Keeps session and login state in the "Session" preference file through the HolmesPreferences
 * string, int and boolean helpers. It is exposed as a SessionValuesDataSource through one lazily
 * created, process-wide instance. Most properties map one property to one key, so every read and
 * write goes straight to storage. The current location, isAppOnFocus, agentName and the written
 * isFreshInstall value live only in memory. The appCompatFlags bit set is read by other members:
 * supportsDeltaSync tests one bit, and lastPassword uses another to decide whether the value is
 * stored as given or encrypted with DESCryptor, with baseUrl as the seed.
 */
package com.cynovio.holmes.data.source.local

import android.content.Context
import android.location.Location
import com.cynovio.holmes.commons.logs.Logger
import com.cynovio.holmes.commons.security.DESCryptor
import com.cynovio.holmes.commons.util.HolmesPreferences
import com.cynovio.holmes.commons.util.sinceFormatted
import com.cynovio.holmes.data.source.SessionValuesDataSource
import com.cynovio.holmes.presentation.LocationAwareApplication
import com.cynovio.holmes.presentation.splash.model.AppCompatFlags
import com.cynovio.holmes.util.DateTimeUtil
import java.util.Date

/**
 * Both constructors are private, so instances come only from getInstance or the instance property.
 */
class SessionLocalDataSource private constructor(context: Context) : HolmesPreferences(context),
    SessionValuesDataSource {

    companion object {
        /**
         * Holds the single instance once created; getInstance never replaces it.
         */
        private var INSTANCE: SessionValuesDataSource? = null
        private val TAG = SessionLocalDataSource::class.java.name

        /**
         * These key strings are what is written to storage. Changing one makes existing installs
         * read that entry's default until it is written again.
         */
        private const val SERVICE_GROUP_ID = "ServiceGroupId"
        private const val TASK_SCREEN_ID = "TaskScreenId"
        private const val PREFS_NAME_SESSION = "Session"
        private const val PREFS_KEY_AGENT_ID = "AgentId"
        private const val PREFS_KEY_AGENT_FIRSTNAME = "AgentFirstName"
        private const val PREFS_KEY_AGENT_LASTNAME = "AgentLastName"
        private const val PREFS_KEY_APIURL = "ApiUrl"
        private const val PREFS_KEY_AUTHURL = "AuthUrl"
        private const val PREFS_KEY_DEVICE_ID = "DeviceId"
        private const val PREFS_KEY_DEVICE_UNIQUE_IDENTIFIER = "DeviceIdentifier"
        private const val PREFS_KEY_FCM_TOKEN_ID = "FCM_TOKEN"
        private const val PREFS_KEY_FCM_TOKEN_REGISTERED = "FCM_TOKEN_REGISTERED"
        private const val PREFS_KEY_NO_INTERNET_CONNECTION_DIMISSED =
            "NoInternetConnectionDismissed"
        private const val PREFS_KEY_LAST_PASSWORD = "LastPassword"
        private const val PREFS_KEY_LAST_UNENCRYPTED_PASSWORD = "LastUnencryptedPassword"
        private const val PREFS_KEY_LAST_USERNAME = "LastUserName"
        private const val PREFS_KEY_CONFIG_UPDATED = "ConfigUpdated"
        private const val PREFS_KEY_IS_LASTMODIFIED_CONFIG_BUNDLE = "lastModifiedConfigBundle"
        private const val PREFS_KEY_LOGGED_IN = "UserLoggedIn"
        private const val PREFS_KEY_IS_USER_ONLINE = "IsUserOnline"
        private const val PREFS_KEY_IS_MESSAGING_ENABLED = "IsMessagingEnabled"
        private const val PREFS_KEY_IS_WEB_VIEW_ENABLED = "IsWebViewEnabled"
        private const val PREFS_KEY_IS_SUCCESS_URL = "IsSuccessURL"
        private const val PREFS_KEY_OTP_REQUEST_ID = "OtpRequestId"
        private const val PREFS_KEY_OTP = "Otp"
        private const val PREFS_KEY_TENANT_ID = "TenantId"
        private const val PREFS_KEY_TENANT_KEY = "TenantKey"
        private const val PREFS_KEY_TENANT_NAME = "TenantName"
        private const val PREFS_KEY_USER_KEY = "UserKey"
        private const val PREFS_KEY_USER_MAP_ENABLED = "MapEnabled"
        private const val PREFS_KEYS_WORKFLOW = "Workflow"
        private const val PREFS_KEY_APP_ON_FOCUS = "isAppOnFocus"
        private const val PREFS_APP_COMPAT_FLAG = "AppCompatFlag"
        private const val PREFS_APP_AGENTGEOLOCATION_CHECKED = "isAgentGeolocationChecked"
        private const val PREFS_APP_VERSION_UPDATE_COMPATIBLE = "setIsWebVersionChecked"

        /**
         * Get a singleton instance of source of session-scoped preference values. If argument
         * is populated this should probably be the application context as the instance will
         * live as long as the application's lifespan
         */
        @JvmOverloads
        fun getInstance(context: Context? = null): SessionValuesDataSource {
            // Only the first call decides the context. If the first caller passes none, the
            // application context from LocationAwareApplication is used, and a context passed by
            // any later call is ignored.
            if (INSTANCE == null) {
                INSTANCE =
                    if (context != null) SessionLocalDataSource(
                        context
                    ) else SessionLocalDataSource()
            }
            return INSTANCE!!
        }

        @get:JvmName("instance")
        val instance: SessionValuesDataSource
            get() = getInstance()
    }

    /**
     * Used when getInstance gets no context; it relies on LocationAwareApplication.context being
     * available by then.
     */
    private constructor() : this(LocationAwareApplication.context)

    override var agentId: String?
        get() = getStringPreference(PREFS_NAME_SESSION, PREFS_KEY_AGENT_ID)
        set(value) {
            saveStringPreference(PREFS_NAME_SESSION, PREFS_KEY_AGENT_ID, value)
        }

    /**
     * A bit set with one bit per AppCompatFlags entry; it reads as 0, with no bits set, until
     * first saved.
     */
    override var appCompatFlags: Int
        get() = getIntPreference(PREFS_NAME_SESSION,PREFS_APP_COMPAT_FLAG,0)
        set(value) {
            saveIntPreference(PREFS_NAME_SESSION,PREFS_APP_COMPAT_FLAG, value)
        }

    override var authUrl: String?
        get() = getStringPreference(PREFS_NAME_SESSION, PREFS_KEY_AUTHURL)
        set(value) {
            // Every trailing '/' is stripped before saving, so "abc//" is stored as "abc". Null is
            // passed through unchanged.
            saveStringPreference(PREFS_NAME_SESSION, PREFS_KEY_AUTHURL, value?.trimEnd('/'))
        }

    override var baseUrl: String
        get() = getStringPreference(PREFS_NAME_SESSION, PREFS_KEY_APIURL)
        set(value) {
            saveStringPreference(PREFS_NAME_SESSION, PREFS_KEY_APIURL, value)
        }

    override var isConfigUpdated: Boolean
        get() = getBooleanPreference(PREFS_NAME_SESSION, PREFS_KEY_CONFIG_UPDATED, false)
        set(value) {
            saveBooleanPreference(PREFS_NAME_SESSION, PREFS_KEY_CONFIG_UPDATED, value)
        }


    /**
     * Kept only in memory; it starts as null for every new instance and is never written to
     * preferences.
     */
    private var currentLocation: Location? = null

    /**
     * True only when the DeltaSync bit is set in appCompatFlags; with the default of 0 it is
     * false.
     */
    override val supportsDeltaSync: Boolean
        get() = (appCompatFlags and AppCompatFlags.DeltaSync.flag) != 0

    override fun setCurrentLocation(currentLocation: Location?) {
        // Clearing is always accepted. This branch only logs when a known location is dropped.
        if (this.currentLocation != null && currentLocation == null) {
            Logger.i(TAG, "Location has been reset")
        }
        // Rejects updates whose fix time is earlier than the held one. With a held time of 1000,
        // an update at 900 is ignored, while one at 1000 or later replaces it.
        if (this.currentLocation != null && currentLocation != null && currentLocation.time < this.currentLocation!!.time) {
            Logger.d(TAG, "Current location not updated. Update is older than the current one.")
            return
        }
        this.currentLocation = currentLocation
    }

    /**
     * A null staleTime returns the held location with no age check.
     */
    override fun getCurrentLocation(staleTime: Long?): Location? {
        if (staleTime == null) {
            return currentLocation
        }
        // The age is the wall-clock time minus the fix time. With no location held it is 0, which
        // skips the stale check and returns null.
        val totalAge = currentLocation?.time?.let {
            System.currentTimeMillis() - it
        } ?: 0L

        // Only a positive age beyond the limit counts as stale. With staleTime 60000 and a fix
        // taken 90000 ms ago, this returns null. A fix stamped in the future gives a negative age
        // and is returned.
        if (totalAge > 0 && totalAge > staleTime) {
            val logBuilder = StringBuilder().append("Current location is available but already stale. ")
                .append("It was ").append(totalAge.sinceFormatted()).append(" since it was created.")
            Logger.i(TAG, logBuilder.toString())
            return null
        }

        return currentLocation
    }

    override var deviceId: String?
        get() = getStringPreference(PREFS_NAME_SESSION, PREFS_KEY_DEVICE_ID)
        set(value) {
            saveStringPreference(PREFS_NAME_SESSION, PREFS_KEY_DEVICE_ID, value)
        }

    override var deviceUniqueIdentifier: String?
        get() = getStringPreference(PREFS_NAME_SESSION, PREFS_KEY_DEVICE_UNIQUE_IDENTIFIER)
        set(value) {
            saveStringPreference(PREFS_NAME_SESSION, PREFS_KEY_DEVICE_UNIQUE_IDENTIFIER, value)
        }

    override var isDismissedInternetConnectionMessage: Boolean
        get() = getBooleanPreference(PREFS_NAME_SESSION, PREFS_KEY_NO_INTERNET_CONNECTION_DIMISSED, false)
        set(value) {
            saveBooleanPreference(PREFS_NAME_SESSION,PREFS_KEY_NO_INTERNET_CONNECTION_DIMISSED,value)
        }

    override fun resetDismissedInternetConnectionMessage() {
        // Goes through the property setter, so the false value is persisted, not just held in
        // memory.
        isDismissedInternetConnectionMessage = false
    }

    override var fcmRegistrationId: String?
        get() = getStringPreference(PREFS_NAME_SESSION, PREFS_KEY_FCM_TOKEN_ID)
        set(value) {
            saveStringPreference(PREFS_NAME_SESSION, PREFS_KEY_FCM_TOKEN_ID, value)
        }

    override var isFcmRegistrationSentToWeb: Boolean
        get() = getBooleanPreference(PREFS_NAME_SESSION, PREFS_KEY_FCM_TOKEN_REGISTERED, false)
        set(value) {
            saveBooleanPreference(PREFS_NAME_SESSION, PREFS_KEY_FCM_TOKEN_REGISTERED, value)
        }

    override var firstName: String?
        get() = getStringPreference(PREFS_NAME_SESSION, PREFS_KEY_AGENT_FIRSTNAME)
        set(value) {
            saveStringPreference(PREFS_NAME_SESSION, PREFS_KEY_AGENT_FIRSTNAME, value)
        }

    // Reads are derived from the stored success URL; writes only keep the flag in memory.
    override var isFreshInstall: Boolean = false
        get() = urlSuccess.isNullOrEmpty()
        set(value) {
            field = value
        }

    override var keyOtp: String?
        get() = getStringPreference(PREFS_NAME_SESSION, PREFS_KEY_OTP)
        set(value) {
            saveStringPreference(PREFS_NAME_SESSION, PREFS_KEY_OTP, value)
        }

    /**
     * Returns the stored UTC-formatted string exactly as written by setLastConfigModifiedDate.
     */
    override val lastConfigModifiedDate: String?
        get() = getStringPreference(
            PREFS_NAME_SESSION,
            PREFS_KEY_IS_LASTMODIFIED_CONFIG_BUNDLE
        )

    /**
     * A null date stores an empty string instead of removing the key. Returns this so calls can be
     * chained.
     */
    override fun setLastConfigModifiedDate(date: Date?): SessionValuesDataSource {
        saveStringPreference(
            PREFS_NAME_SESSION,
            PREFS_KEY_IS_LASTMODIFIED_CONFIG_BUNDLE,
            if (date != null) DateTimeUtil.convertDateToStringUTCFormat(date) else ""
        )
        return this
    }

    override var lastName: String?
        get() = getStringPreference(PREFS_NAME_SESSION, PREFS_KEY_AGENT_LASTNAME)
        set(value) {
            saveStringPreference(PREFS_NAME_SESSION, PREFS_KEY_AGENT_LASTNAME, value)
        }

    /**
     * Decrypts with baseUrl as the DESCryptor seed, so the value depends on baseUrl being the same
     * at read time as it was at write time.
     */
    override var lastPassword: String?
        get() {
            val encryptedPassword = getStringPreference(
                PREFS_NAME_SESSION,
                PREFS_KEY_LAST_PASSWORD,
                EMPTY_STRING
            )
            // Reads the preference once so the emptiness check and the decryption use the same
            // value.
            val baseUrl = baseUrl

            // Without a base URL there is no seed, and with no stored value there is nothing to
            // decode; both return null.
            if (baseUrl!!.isEmpty() || encryptedPassword!!.isEmpty()) {
                return null
            } else {
                // When the EncryptAuthentication bit is set, the stored string is returned as is,
                // with no decryption.
                val isPasswordAlreadyPlain =
                    (appCompatFlags and AppCompatFlags.EncryptAuthentication.flag) != 0
                if (isPasswordAlreadyPlain)
                    return encryptedPassword
                else {
                    val cryptor = DESCryptor()
                    try {
                        // Any decryption failure is logged and turned into null, so callers never
                        // see the exception.
                        return cryptor.decrypt(baseUrl, encryptedPassword)
                    } catch (e: Exception) {
                        Logger.e(TAG, "Error decrypting password", e)
                        return null
                    }
                }
            }
        }
        set(value) {
            // The same bit test as the getter, so writes and reads agree as long as appCompatFlags
            // does not change between them.
            val isPasswordAlreadyPlain =
                (appCompatFlags and AppCompatFlags.EncryptAuthentication.flag) != 0
            // Null is saved directly, which clears the stored password without calling the
            // cryptor.
            if (isPasswordAlreadyPlain || value == null) {
                saveStringPreference(
                    PREFS_NAME_SESSION,
                    PREFS_KEY_LAST_PASSWORD, value
                )
            } else {
                // Encrypts with the current baseUrl. If that fails, the earlier stored value is
                // left in place.
                setLastPasswordWithSeed(value, baseUrl)
            }
        }

    /**
     * Saved exactly as given, whatever appCompatFlags holds; only lastPassword goes through
     * DESCryptor.
     */
    override var lastUnencryptedPassword: String
        get() = getStringPreference(PREFS_NAME_SESSION, PREFS_KEY_LAST_UNENCRYPTED_PASSWORD)
        set(value) {
            saveStringPreference(PREFS_NAME_SESSION, PREFS_KEY_LAST_UNENCRYPTED_PASSWORD, value)
        }

    override var lastUserName: String?
        get() = getStringPreference(PREFS_NAME_SESSION, PREFS_KEY_LAST_USERNAME)
        set(value) {
            saveStringPreference(PREFS_NAME_SESSION, PREFS_KEY_LAST_USERNAME, value)
        }

    override var isLoggedIn: Boolean
        get() = getBooleanPreference(PREFS_NAME_SESSION, PREFS_KEY_LOGGED_IN, false)
        set(value) {
            saveBooleanPreference(PREFS_NAME_SESSION, PREFS_KEY_LOGGED_IN, value)
        }


    override var isLoggedInOnline: Boolean
        get() = getBooleanPreference(PREFS_NAME_SESSION, PREFS_KEY_IS_USER_ONLINE, false)
        set(value) {
            saveBooleanPreference(PREFS_NAME_SESSION, PREFS_KEY_IS_USER_ONLINE, value)
        }

    override var isMessagingEnabled: Boolean
        get() = getBooleanPreference(
            PREFS_NAME_SESSION,
            PREFS_KEY_IS_MESSAGING_ENABLED,
            false
        )
        set(value) {
            saveBooleanPreference(
                PREFS_NAME_SESSION,
                PREFS_KEY_IS_MESSAGING_ENABLED,
                value
            )
        }

    override var otpRequestId: String?
        get() = getStringPreference(PREFS_NAME_SESSION, PREFS_KEY_OTP_REQUEST_ID)
        set(value) {
            saveStringPreference(PREFS_NAME_SESSION, PREFS_KEY_OTP_REQUEST_ID, value)
        }

    override var serviceGroupId: String?
        get() = getStringPreference(PREFS_NAME_SESSION, SERVICE_GROUP_ID)
        set(value) {
            saveStringPreference(PREFS_NAME_SESSION, SERVICE_GROUP_ID, value)
        }

    override var taskScreenId: String?
        get() = getStringPreference(PREFS_NAME_SESSION, TASK_SCREEN_ID)
        set(value) {
            saveStringPreference(PREFS_NAME_SESSION, TASK_SCREEN_ID, value)
        }

    override var tenantId: String?
        get() = getStringPreference(PREFS_NAME_SESSION, PREFS_KEY_TENANT_ID)
        set(value) {
            saveStringPreference(PREFS_NAME_SESSION, PREFS_KEY_TENANT_ID, value)
        }

    override var tenantKey: String
        get() = getStringPreference(PREFS_NAME_SESSION, PREFS_KEY_TENANT_KEY)
        set(value) {
            saveStringPreference(PREFS_NAME_SESSION, PREFS_KEY_TENANT_KEY, value)
        }

    override var tenantName: String?
        get() = getStringPreference(PREFS_NAME_SESSION, PREFS_KEY_TENANT_NAME)
        set(value) {
            saveStringPreference(PREFS_NAME_SESSION, PREFS_KEY_TENANT_NAME, value)
        }

    override var urlSuccess: String?
        get() = getStringPreference(PREFS_NAME_SESSION, PREFS_KEY_IS_SUCCESS_URL)
        set(value) {
            saveStringPreference(PREFS_NAME_SESSION, PREFS_KEY_IS_SUCCESS_URL, value)
        }

    override var userKey: String?
        get() = getStringPreference(PREFS_NAME_SESSION, PREFS_KEY_USER_KEY)
        set(value) {
            saveStringPreference(PREFS_NAME_SESSION, PREFS_KEY_USER_KEY, value)
        }

    override var userMapEnabled: Boolean
        get() = getBooleanPreference(PREFS_NAME_SESSION, PREFS_KEY_USER_MAP_ENABLED, false)
        set(mapEnabled) {
            saveBooleanPreference(PREFS_NAME_SESSION, PREFS_KEY_USER_MAP_ENABLED, mapEnabled)
        }

    override var workflow: String
        get() {
            val workflowForFlowType = getStringPreference(
                PREFS_NAME_SESSION,
                PREFS_KEYS_WORKFLOW
            )
            return workflowForFlowType
        }
        set(value) {
            saveStringPreference(PREFS_NAME_SESSION, PREFS_KEYS_WORKFLOW, value)
        }

    /**
     * Memory only; every new instance starts at false, and nothing here writes it to preferences.
     */
    override var isAppOnFocus: Boolean = false

    override var isAgentGeolocationChecked: Boolean
        get() = getBooleanPreference(
            PREFS_NAME_SESSION,
            PREFS_APP_AGENTGEOLOCATION_CHECKED,
            false
        )
        set(isAgentGeolocationChecked) {
            saveBooleanPreference(
                PREFS_NAME_SESSION,
                PREFS_APP_AGENTGEOLOCATION_CHECKED,
                isAgentGeolocationChecked
            )
        }

    override var isWebVersionChecked: Boolean
        get() = getBooleanPreference(
            PREFS_NAME_SESSION,
            PREFS_APP_VERSION_UPDATE_COMPATIBLE,
            false
        )
        set(isWebVersionChecked) {
            saveBooleanPreference(
                PREFS_NAME_SESSION,
                PREFS_APP_VERSION_UPDATE_COMPATIBLE,
                isWebVersionChecked
            )
        }

    override var isWebViewEnabled: Boolean
        get() = getBooleanPreference(PREFS_NAME_SESSION, PREFS_KEY_IS_WEB_VIEW_ENABLED, false)
        set(isWebViewEnabled) {
            saveBooleanPreference(
                PREFS_NAME_SESSION,
                PREFS_KEY_IS_WEB_VIEW_ENABLED,
                isWebViewEnabled
            )
        }


    /**
     * Built once, when the instance is created, from the stored first and last names. Later
     * changes to firstName or lastName do not update it, and assignments are kept only in memory.
     */
    override var agentName: String = "$firstName $lastName"


    /**
     * Returns this whether or not encryption succeeds. Failures are logged and leave the stored
     * preference untouched.
     */
    private fun setLastPasswordWithSeed(password: String, seed: String?): SessionValuesDataSource {
        try {
            // The non-null assertion turns a null result from encrypt into an exception, which the
            // catch below logs.
            val encryptedPassword = DESCryptor().encrypt(seed, password)!!
            saveStringPreference(
                PREFS_NAME_SESSION,
                PREFS_KEY_LAST_PASSWORD,
                encryptedPassword
            )
        } catch (e: Exception) {
            Logger.e(TAG, "Error encrypting password", e)
        }
        return this
    }
}
