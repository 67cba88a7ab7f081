/*
 * Defines the contract for remote configuration: two callback-based loaders and a set of read-only
 * properties that expose the loaded values to the rest of the app.
 */
package com.cynovio.holmes.data.source

import com.cynovio.holmes.commons.data.source.LoadDataCallback
import com.cynovio.holmes.model.AuthParams

interface RemoteConfigDataSource {

    /* load values from firebase remote config */
    fun load(callback: LoadDataCallback<Void>)

    /**
     * Loads the built-in default values instead of fetching remote ones; success or failure is
     * reported only through the callback, which carries no data.
     */
    fun loadDefaults(callback: LoadDataCallback<Void>)

    /* Config parameters */

    val locationMaxAgeInMillis: Long

    val trialUrl: String

    val learnMoreUrl: String

    val maxLogFileSize: Long

    /**
     * One of only two nullable flags in this contract, so callers must treat null as a third state
     * alongside true and false.
     */
    val showLogInLinks: Boolean?

    val notificationDaysValidity: Int

    val supportEmail: String

    val bugfenderKey: String

    val diagnosticsKey: String

    val refDataValueDumpThreshold: Long

    val referenceDataTableBatchSize: Long

    val referenceDataValueBatchSize: Long

    val isPreRelease: Boolean

    val logLevel: Int

    /**
     * Together with lastFetchStatus and lastFetchTime, this lets callers check where the current
     * values came from and when they were last fetched.
     */
    val isFromDefault: Boolean

    val lastFetchStatus: String

    val lastFetchTime: Long

    val messagePollInterval: Long

    val messagePollIntervalConversation: Long

    val messagePollIntervalContacts: Long

    val isLogFileEnabled: Boolean

    val isAnalyticsEnabled: Boolean

    val taskUploadBatchSize: Int

    val connectionRequestTimeoutInSeconds: Long

    val highLatencyRequestTimeoutInSeconds: Long

    val lowLatencyRequestTimeoutInSeconds: Long

    val pingInterval: Long

    val deviceEventBatchSize: Int

    val taskDownloadSize: Long

    val sampleFile: String

    val authClientId: String

    val authClientSecret: String

    val taskEventUploadIntervalInSeconds: Int

    val authUrls: List<AuthParams>

    val cormantUrl: String

    val configId: String

    /**
     * The second nullable flag; null needs the same handling as for showLogInLinks.
     */
    val showPrivacyPolicyLink: Boolean?
}
