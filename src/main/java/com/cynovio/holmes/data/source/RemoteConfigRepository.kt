/*
 * Wraps any RemoteConfigDataSource and forwards every call and property read to it unchanged. It
 * has no fields of its own beyond the wrapped source and caches nothing. Each property read
 * therefore returns whatever the wrapped source reports at that moment, so values read before a
 * load callback fires may differ from values read afterwards. Callers depend on this class instead
 * of a concrete source, so the implementation can be swapped without changing them.
 */
package com.cynovio.holmes.data.source

import com.cynovio.holmes.commons.data.source.LoadDataCallback
import com.cynovio.holmes.model.AuthParams

/**
 * The parameter type is the interface, so any implementation can be passed in, including another
 * repository or a test double.
 */
class RemoteConfigRepository(private val firebaseRemoteConfig: RemoteConfigDataSource) : RemoteConfigDataSource {

    /**
     * The caller's callback goes straight to the wrapped source, so success and failure are
     * reported exactly as that source reports them.
     */
    override fun load(callback: LoadDataCallback<Void>) = firebaseRemoteConfig.load(callback)

    /**
     * Forwarded just like load; this class adds no fallback or ordering between the two loaders.
     */
    override fun loadDefaults(callback: LoadDataCallback<Void>) = firebaseRemoteConfig.loadDefaults(callback)


    override val locationMaxAgeInMillis: Long
        get() = firebaseRemoteConfig.locationMaxAgeInMillis

    override val trialUrl: String
        get() = firebaseRemoteConfig.trialUrl

    override val learnMoreUrl: String
        get() = firebaseRemoteConfig.learnMoreUrl

    override val maxLogFileSize: Long
        get() = firebaseRemoteConfig.maxLogFileSize

    /**
     * The null value passes through as is, because the type stays Boolean? rather than taking a
     * default here.
     */
    override val showLogInLinks: Boolean?
        get() = firebaseRemoteConfig.showLogInLinks

    override val notificationDaysValidity: Int
        get() = firebaseRemoteConfig.notificationDaysValidity

    override val supportEmail: String
        get() = firebaseRemoteConfig.supportEmail

    override val bugfenderKey: String
        get() = firebaseRemoteConfig.bugfenderKey

    override val diagnosticsKey: String
        get() = firebaseRemoteConfig.diagnosticsKey

    override val refDataValueDumpThreshold: Long
        get() = firebaseRemoteConfig.refDataValueDumpThreshold

    override val referenceDataTableBatchSize: Long
        get() = firebaseRemoteConfig.referenceDataTableBatchSize

    override val referenceDataValueBatchSize: Long
        get() = firebaseRemoteConfig.referenceDataValueBatchSize

    override val isPreRelease: Boolean
        get() = firebaseRemoteConfig.isPreRelease

    override val logLevel: Int
        get() = firebaseRemoteConfig.logLevel

    /**
     * Read afresh on every access, so it reflects the most recent load or loadDefaults performed
     * on the wrapped source.
     */
    override val isFromDefault: Boolean
        get() = firebaseRemoteConfig.isFromDefault

    override val lastFetchStatus: String
        get() = firebaseRemoteConfig.lastFetchStatus

    /**
     * Because nothing is cached, this value may change between two reads if a fetch completes in
     * between.
     */
    override val lastFetchTime: Long
        get() = firebaseRemoteConfig.lastFetchTime

    override val messagePollInterval: Long
        get() = firebaseRemoteConfig.messagePollInterval

    override val messagePollIntervalConversation: Long
        get() = firebaseRemoteConfig.messagePollIntervalConversation

    override val messagePollIntervalContacts: Long
        get() = firebaseRemoteConfig.messagePollIntervalContacts

    override val isLogFileEnabled: Boolean
        get() = firebaseRemoteConfig.isLogFileEnabled

    override val isAnalyticsEnabled: Boolean
        get() = firebaseRemoteConfig.isAnalyticsEnabled

    override val taskUploadBatchSize: Int
        get() = firebaseRemoteConfig.taskUploadBatchSize

    override val connectionRequestTimeoutInSeconds: Long
        get() = firebaseRemoteConfig.connectionRequestTimeoutInSeconds

    override val highLatencyRequestTimeoutInSeconds: Long
        get() = firebaseRemoteConfig.highLatencyRequestTimeoutInSeconds

    override val lowLatencyRequestTimeoutInSeconds: Long
        get() = firebaseRemoteConfig.lowLatencyRequestTimeoutInSeconds

    override val pingInterval: Long
        get() = firebaseRemoteConfig.pingInterval

    override val deviceEventBatchSize: Int
        get() = firebaseRemoteConfig.deviceEventBatchSize

    override val taskDownloadSize: Long
        get() = firebaseRemoteConfig.taskDownloadSize

    override val sampleFile: String
        get() = firebaseRemoteConfig.sampleFile

    override val authClientId: String
        get() = firebaseRemoteConfig.authClientId

    override val authClientSecret: String
        get() = firebaseRemoteConfig.authClientSecret

    override val taskEventUploadIntervalInSeconds: Int
        get() = firebaseRemoteConfig.taskEventUploadIntervalInSeconds

    /**
     * Returns the wrapped source's list directly, without filtering or reordering it.
     */
    override val authUrls: List<AuthParams>
        get() = firebaseRemoteConfig.authUrls

    override val cormantUrl: String
        get() = firebaseRemoteConfig.cormantUrl

    override val configId: String
        get() = firebaseRemoteConfig.configId

    /**
     * Like showLogInLinks, null is passed through unchanged, and the caller decides what it means.
     */
    override val showPrivacyPolicyLink: Boolean?
        get() = firebaseRemoteConfig.showPrivacyPolicyLink
}
