/*
 * Stores the app's settings as individual keyed values through the inherited HolmesPreferences
 * helpers, all under the store name in PREF_NAME, and reads them back with per-key defaults.
 * save(Setup) is the bulk entry point: it copies a server setup into the store by assigning the
 * properties below, so each setter performs its own write. A few settings are fixed constants that
 * are never stored. Multi-value settings are kept as single delimited strings: '|' for geolocation
 * activities and migrated database paths, ',' for attachment file types. One shared instance is
 * handed out through the companion's instance property.
 */
package com.cynovio.holmes.data.source.local

import com.cynovio.holmes.commons.util.HolmesPreferences
import com.cynovio.holmes.data.source.SettingsDataSource
import com.cynovio.holmes.model.AttachmentFileType
import com.cynovio.holmes.model.Setup
import com.cynovio.holmes.model.TaskListSortField
import com.cynovio.holmes.model.TaskListSortType
import com.cynovio.holmes.presentation.LocationAwareApplication
import com.cynovio.holmes.util.DateTimeUtil
import java.util.Arrays
import java.util.Date
import java.util.concurrent.TimeUnit

/**
 * The private constructor means callers go through instance. LocationAwareApplication.context is
 * read when that first instance is built, so it must already be set by then.
 */
class SettingsLocalDataSource private constructor() : HolmesPreferences(LocationAwareApplication.context), SettingsDataSource {

    override var timeout: Int
        get() {
            // If no timeout was ever saved, the getter returns DEFAULT_TIMEOUT_IN_MILLI (900000).
            return getIntPreference(PREF_NAME, PREF_KEY_MOBILE_TIMEOUT, DEFAULT_TIMEOUT_IN_MILLI)
        }
        set(timeout) {
            saveIntPreference(PREF_NAME, PREF_KEY_MOBILE_TIMEOUT, timeout)
        }

    override val geolocationByActivity: List<String>
        get() {
            val defaultValues: String = getStringPreference(PREF_NAME, PREF_KEY_MOBILE_PULL_AGENT_LOCATION_BY_ACTIVITY, "")
            // The regex escapes '|' because a bare '|' means alternation in a regex. dropLastWhile
            // removes trailing empty pieces, so "a|b|" gives [a, b]. An empty stored value gives
            // [""], which is trimmed to an empty list. The list from Arrays.asList is fixed-size.
            return Arrays.asList(*defaultValues.split("\\|".toRegex()).dropLastWhile(String::isEmpty).toTypedArray())
        }

    override var isGpsRequired: Boolean
        get() {
            return getBooleanPreference(PREF_NAME, PREF_KEY_REQUIRE_GPS, false)
        }
        set(enabled) {
            saveBooleanPreference(PREF_NAME, PREF_KEY_REQUIRE_GPS, enabled)

        }

    override var mobilePullAgentLocationTime: Int
        get() {
            // Defaults to 0 until save copies mapPullAgentsGeolocationEvery from a setup that has
            // pull-geolocation settings.
            return getIntPreference(PREF_NAME, PREF_KEY_MOBILE_PULL_AGENT_LOCATION_TIME, 0)

        }
        set(time) {
            saveIntPreference(PREF_NAME, PREF_KEY_MOBILE_PULL_AGENT_LOCATION_TIME, time)

        }

    override val defaultLocationDistance: Int
        get() {
            // Fixed constant; no key backs it and nothing in this class changes it.
            return DEFAULT_LOCATION_DISTANCE
        }

    /**
     * The string is stored exactly as given, and geolocationByActivity splits it on '|'. apply
     * returns this data source, so calls can be chained.
     */
    override fun setGeolocationByActivity(activity: String) = apply {
        saveStringPreference(PREF_NAME, PREF_KEY_MOBILE_PULL_AGENT_LOCATION_BY_ACTIVITY, activity)
    }

    override var backgroundSubmissionTime: Int
        get() {
            // Falls back to DEFAULT_BACKOFF_TIME (30000) when nothing has been saved.
            return getIntPreference(PREF_NAME, PREF_KEY_BACKGROUND_SUBMISSION_TIME, DEFAULT_BACKOFF_TIME)

        }
        set(time) {
            saveIntPreference(PREF_NAME, PREF_KEY_BACKGROUND_SUBMISSION_TIME, time)

        }

    override var mobileHistoryRetentionDaysBeforePurge: Int
        get() {
            // Stays 0 when nothing was saved; save also writes 0 when the setup has no purge
            // settings.
            return getIntPreference(PREF_NAME, PREF_KEY_MOBILE_HISTORY_RETENTION_DAYS_BEFORE_PURGE, 0)
        }
        set(days) {
            saveIntPreference(PREF_NAME, PREF_KEY_MOBILE_HISTORY_RETENTION_DAYS_BEFORE_PURGE, days)
        }

    override fun setLastConfigModifiedDate(date: Date?) = apply {
        // A date is formatted by DateTimeUtil.convertDateToStringUTCFormat before storing. A null
        // date stores an empty string, so the key is overwritten rather than removed.
        saveStringPreference(PREF_NAME, PREF_KEY_LAST_CONFIG_MODIFIED_DATE, if (date != null) DateTimeUtil.convertDateToStringUTCFormat(date) else "")
    }

    override var lastConfigModifiedDate: String?
        get() {
            // Reads the same key that setLastConfigModifiedDate writes. This property's setter
            // stores its string unformatted, so either path can leave the value that is read here.
            return getStringPreference(PREF_NAME, PREF_KEY_LAST_CONFIG_MODIFIED_DATE)
        }
        set(value) {
            saveStringPreference(PREF_NAME, PREF_KEY_LAST_CONFIG_MODIFIED_DATE, value)
        }

    override var lastConfigModifiedDateUi: String?
        get() {
            // Uses its own key, separate from lastConfigModifiedDate. Within this class only this
            // setter writes it.
            return getStringPreference(PREF_NAME, PREF_KEY_LAST_CONFIG_MODIFIED_DATE_UI)
        }
        set(value) {
            saveStringPreference(PREF_NAME, PREF_KEY_LAST_CONFIG_MODIFIED_DATE_UI, value)
        }

    override val actionUndoTimeout: Int
        get() {
            return DEFAULT_ACTION_UNDO_TIMEOUT
        }

    override val numTaskPerBatchDownload: Int
        get() {
            return DEFAULT_NUM_TASK_PER_BATCH
        }

    override fun setAttachmentFileTypes(fileTypes: List<AttachmentFileType>) = apply {
        // Types with a null extension are dropped and the rest are joined with commas. For
        // example, extensions pdf, null and jpg become "pdf,jpg", and an empty list stores "".
        saveStringPreference(PREF_NAME, PREF_KEY_ATTACHMENT_FILE_TYPES, fileTypes
                .filterNot { it.fileExtension == null }
                .map(AttachmentFileType::fileExtension)
                .joinToString(","))
    }

    override var keepAttachmentsInHistory: Boolean
        get() {
            return getBooleanPreference(PREF_NAME, PREF_KEY_KEEP_ATTACHMENTS_IN_HISTORY, false)
        }
        set(enabled) {
            saveBooleanPreference(PREF_NAME, PREF_KEY_KEEP_ATTACHMENTS_IN_HISTORY, enabled)
        }

    override var keepFormRemarkPhotosInHistory: Boolean
        get() {
            return getBooleanPreference(PREF_NAME, PREF_KEY_KEEP_FORM_REMARK_PHOTOS_IN_HISTORY, false)
        }
        set(enabled) {
            saveBooleanPreference(PREF_NAME, PREF_KEY_KEEP_FORM_REMARK_PHOTOS_IN_HISTORY, enabled)
        }

    override var keepSignatureInHistory: Boolean
        get() {
            return getBooleanPreference(PREF_NAME, PREF_KEY_KEEP_SIGNATURE_IN_HISTORY, false)
        }
        set(enabled) {
            saveBooleanPreference(PREF_NAME, PREF_KEY_KEEP_SIGNATURE_IN_HISTORY, enabled)
        }

    override val attachmentFileTypes: Array<String>
        get() {
            // Unlike geolocationByActivity, empty pieces are kept. With nothing stored, the result
            // is an array holding one empty string, not an empty array.
            return getStringPreference(PREF_NAME, PREF_KEY_ATTACHMENT_FILE_TYPES, "").split(",").toTypedArray()
        }

    override var attachmentTotalMaxFileSize: Long
        get() {
            // Defaults to 0. save sets it only when the setup carries task settings.
            return getLongPreference(PREF_NAME, PREF_KEY_ATTACHMENT_TOTAL_MAX_FILE_SIZE, 0)
        }
        set(size) {
            saveLongPreference(PREF_NAME, PREF_KEY_ATTACHMENT_TOTAL_MAX_FILE_SIZE, size)
        }

    override var isRootedDeviceAllowed: Boolean
        get() {
            // The default here is true, unlike the other flags in this class, which default to
            // false.
            return getBooleanPreference(PREF_NAME, PREF_KEY_ALLOW_ROOTED_DEVICE, true)
        }
        set(enabled) {
            saveBooleanPreference(PREF_NAME, PREF_KEY_ALLOW_ROOTED_DEVICE, enabled)
        }

    override var otpHasSmsFeature: Boolean
        get() {
            // save never writes this flag, so it changes only through this setter.
            return getBooleanPreference(PREF_NAME, PREF_KEY_OTP_HAS_SMS_FEATURE, false)
        }
        set(enabled) {
            saveBooleanPreference(PREF_NAME, PREF_KEY_OTP_HAS_SMS_FEATURE, enabled)
        }

    override var isOtpEnabled: Boolean
        get() {
            return getBooleanPreference(PREF_NAME, PREF_KEY_IS_OTP_ENABLED, false)
        }
        set(enabled) {
            saveBooleanPreference(PREF_NAME, PREF_KEY_IS_OTP_ENABLED, enabled)
        }

    override var otpRequestRecipient: String?
        get() {
            // save overwrites this with null when the setup has no OTP settings; the same holds
            // for otpMessageFormat and otpKey.
            return getStringPreference(PREF_NAME, PREF_KEY_OTP_REQUEST_RECIPIENT)
        }
        set(value) {
            saveStringPreference(PREF_NAME, PREF_KEY_OTP_REQUEST_RECIPIENT, value)
        }

    override var otpMessageFormat: String?
        get() {
            return getStringPreference(PREF_NAME, PREF_KEY_OTP_MESSAGE_FORMAT)
        }
        set(value) {
            saveStringPreference(PREF_NAME, PREF_KEY_OTP_MESSAGE_FORMAT, value)
        }

    override var otpKey: String?
        get() {
            return getStringPreference(PREF_NAME, PREF_KEY_OTP_KEY)
        }
        set(value) {
            saveStringPreference(PREF_NAME, PREF_KEY_OTP_KEY, value)
        }

    override var otpLength: Int
        get() {
            // Defaults to 0 here. save writes 6 when OTP settings are missing, so 0 means save has
            // never run.
            return getIntPreference(PREF_NAME, PREF_KEY_OTP_LENGTH, 0)
        }
        set(length) {
            saveIntPreference(PREF_NAME, PREF_KEY_OTP_LENGTH, length)
        }

    override var otpTimeStepInSeconds: Long
        get() {
            // This and otpTimeStepInMillis hold the same duration in two units. Both are written
            // together by save.
            return getLongPreference(PREF_NAME, PREF_KEY_OTP_TIME_STEP_IN_SECONDS, 0)
        }
        set(value) {
            saveLongPreference(PREF_NAME, PREF_KEY_OTP_TIME_STEP_IN_SECONDS, value)
        }

    override var otpTimeStepInMillis: Long
        get() {
            return getLongPreference(PREF_NAME, PREF_KEY_OTP_TIME_STEP_IN_MILLIS, 0)
        }
        set(value) {
            saveLongPreference(PREF_NAME, PREF_KEY_OTP_TIME_STEP_IN_MILLIS, value)
        }

    override fun hasMigrated(dbPath: String): Boolean {
        // A plain substring test on the '|'-joined string. The getter's "" default gives the !! a
        // non-null value when nothing was ever recorded.
        return migratedDbs!!.contains(dbPath)
    }

    override var migratedDbs: String?
        get() {
            // Holds database paths that were recorded as migrated, each followed by '|' (see
            // addMigratedDb).
            return getStringPreference(PREF_NAME, PREF_KEY_MIGRATED_DBS, "")

        }
        set(value) {
            saveStringPreference(PREF_NAME, PREF_KEY_MIGRATED_DBS, value)
        }

    override var isNetworkTimeRequired: Boolean
        get() {
            return getBooleanPreference(PREF_NAME, PREF_KEY_REQUIRE_NETWORK_TIME, false)
        }
        set(enabled) {
            saveBooleanPreference(PREF_NAME, PREF_KEY_REQUIRE_NETWORK_TIME, enabled)

        }

    override fun addMigratedDb(dbPath: String) {
        // Reads the current string, appends the path plus '|', and writes it back. There is no
        // duplicate check, so recording the same path twice stores it twice. For example, ""
        // becomes "/a.db|" and then "/a.db|/b.db|".
        migratedDbs += "$dbPath|"
    }

    override var isBarcodeScanEnabled: Boolean
        get() {
            return getBooleanPreference(PREF_NAME, PREF_KEY_BARCODE_SCAN_ENABLED, false)
        }
        set(enabled) {
            saveBooleanPreference(PREF_NAME, PREF_KEY_BARCODE_SCAN_ENABLED, enabled)

        }

    override var settingsMapEnabled: Boolean
        get() {
            return getBooleanPreference(PREF_NAME, PREF_KEY_SETTINGS_MAP_ENABLED, false)
        }
        set(enabled) {
            saveBooleanPreference(PREF_NAME, PREF_KEY_SETTINGS_MAP_ENABLED, enabled)
        }

    /**
     * mobileSetup and mapSettings must both be non-null, or the !! throws before any value is
     * written. After those checks, every assignment below is written as it runs, and the method
     * returns this instance.
     */
    override fun save(setup: Setup) : SettingsDataSource {
        val mobileSetup = setup.mobileSetup!!
        val mapSettings = setup.mapSettings!!
        timeout = mobileSetup.mobileApplicationTimeout
        backgroundSubmissionTime = mobileSetup.backgroundSubmissionTime
        val pullMobileGeolocationSettings = mapSettings.pullMobileGeolocationSettings
        // When the setup has no pull-geolocation settings, the stored pull time and activity list
        // keep their previous values. The same applies to a null activity string.
        if (pullMobileGeolocationSettings != null) {
            mobilePullAgentLocationTime = pullMobileGeolocationSettings.mapPullAgentsGeolocationEvery
            if (pullMobileGeolocationSettings.mapPullAgentsGeolocationByActivity != null) {
                setGeolocationByActivity(pullMobileGeolocationSettings.mapPullAgentsGeolocationByActivity)
            }
        }
        settingsMapEnabled = mapSettings.isMobileMapsEnabled
        isBarcodeScanEnabled = mobileSetup.isBarcodeScanEnabled
        isRootedDeviceAllowed = mobileSetup.isRootedDeviceAllowed
        isGpsRequired = mobileSetup.isRequireGps
        isNetworkTimeRequired = mobileSetup.isRequireNetworkTime
        keepAttachmentsInHistory = mobileSetup.isKeepAttachmentsInHistory
        keepFormRemarkPhotosInHistory = mobileSetup.isKeepFormRemarkPhotosInHistory
        keepSignatureInHistory = mobileSetup.isKeepSignatureInHistory
        isSavePhotoToGallery = mobileSetup.isSavePhotoToGallery
        // filterBy is stored as the sort field and sortBy as the sort type. Both are written
        // whatever isTaskListSortTypeLocallyModified holds, since save never reads that flag.
        setTaskListSortField(mobileSetup.filterBy)
        setTaskListSortType(mobileSetup.sortBy)
        // File types are written only when task settings and their type list are both present.
        // Otherwise the previously stored list is kept.
        if (setup.taskSetup != null) {
            if (setup.taskSetup.attachmentFileTypes != null) {
                setAttachmentFileTypes(setup.taskSetup.attachmentFileTypes!!)
            }
        }
        if (setup.taskSetup != null) {
            attachmentTotalMaxFileSize = setup.taskSetup.maxTotalAttachmentFileSize.toLong()
        }
        // A setup without purge settings resets retention to 0, where the optional blocks above
        // keep old values.
        mobileHistoryRetentionDaysBeforePurge = if (setup.purgeSetup != null) setup.purgeSetup.purgeMobileHistoryRetentionInDays else 0
        isOtpEnabled = if (setup.otpSettings != null) setup.otpSettings.enabled else false
        // Expiration minutes are converted to seconds here and to milliseconds on the next line.
        // With no OTP settings, 3 minutes is used, giving 180 and 180000. A 5-minute expiration
        // gives 300 and 300000.
        otpTimeStepInSeconds = TimeUnit.MINUTES.toSeconds(if (setup.otpSettings != null) setup.otpSettings.expirationInMinutes.toLong() else 3L)
        otpTimeStepInMillis = TimeUnit.MINUTES.toMillis(if (setup.otpSettings != null) setup.otpSettings.expirationInMinutes.toLong() else 3L)
        otpLength = if (setup.otpSettings != null) setup.otpSettings.length else 6
        // Missing OTP settings clear the message format, key and recipient to null. They do not
        // keep the previous values.
        otpMessageFormat = if (setup.otpSettings != null) setup.otpSettings.messageFormat else null
        otpKey = if (setup.otpSettings != null) setup.otpSettings.secretKey else null
        otpRequestRecipient = if (setup.otpSettings != null) setup.otpSettings.smsReceiver else null
        return this
    }

    override var senderId: String?
        get() {
            return getStringPreference(PREF_NAME, PREF_KEY_SENDER_ID, "")

        }
        set(value) {
            saveStringPreference(PREF_NAME, PREF_KEY_SENDER_ID, value)
        }

    override val taskListSortField: TaskListSortField
        get() {
            // The stored int is mapped back to an enum value by fromInt. When nothing is stored,
            // the default's own value is passed in.
            return TaskListSortField.fromInt(getIntPreference(PREF_NAME, PREF_KEY_TASK_LIST_SORT_FIELD, TaskListSortField.default.value))
        }

    /**
     * Stores the raw int. taskListSortField converts it back through TaskListSortField.fromInt.
     */
    override fun setTaskListSortField(field: Int) = apply {
        saveIntPreference(PREF_NAME, PREF_KEY_TASK_LIST_SORT_FIELD, field)
    }

    override val taskListSortType: TaskListSortType
        get() {
            return TaskListSortType.fromInt(getIntPreference(PREF_NAME, PREF_KEY_TASK_LIST_SORT_TYPE, TaskListSortType.default.value))
        }

    /**
     * Stores the raw int. taskListSortType converts it back through TaskListSortType.fromInt.
     */
    override fun setTaskListSortType(type: Int) = apply {
        saveIntPreference(PREF_NAME, PREF_KEY_TASK_LIST_SORT_TYPE, type)
    }

    override var isTaskListSortTypeLocallyModified: Boolean
        get() {
            // Defaults to false. It is changed only through this setter, never by save.
            return getBooleanPreference(PREF_NAME, PREF_KEY_TASK_LIST_SORT_TYPE_IS_LOCALLY_MODIFIED, false)
        }
        set(enabled) {
            saveBooleanPreference(PREF_NAME, PREF_KEY_TASK_LIST_SORT_TYPE_IS_LOCALLY_MODIFIED, enabled)
        }

    override var isUpdateAvailable: Boolean
        get() {
            // Defaults to false and is not touched by save.
            return getBooleanPreference(PREF_NAME,PREF_KEY_IS_UPDATE_AVAILABLE,false)
        }
        set(enabled) {
            saveBooleanPreference(PREF_NAME,PREF_KEY_IS_UPDATE_AVAILABLE, enabled)
        }

    override var isSavePhotoToGallery: Boolean
        get() {
            // Defaults to true, so photos are saved to the gallery until a setup or caller turns
            // it off.
            return getBooleanPreference(PREF_NAME,PREF_KEY_SAVE_PHOTO_TO_GALLERY,true)
        }
        set(enabled) {
                saveBooleanPreference(PREF_NAME,PREF_KEY_SAVE_PHOTO_TO_GALLERY, enabled)
        }

    companion object {

        private const val PREF_NAME = "Settings"
        /**
         * Public, unlike the other constants, so code outside this class can read it. At 900000
         * milliseconds it is 15 minutes.
         */
        const val DEFAULT_TIMEOUT_IN_MILLI = 900000
        /**
         * Used as the default for backgroundSubmissionTime.
         */
        private const val DEFAULT_BACKOFF_TIME = 30000
        private const val DEFAULT_LOCATION_DISTANCE = 15
        private const val DEFAULT_NUM_TASK_PER_BATCH = 10
        /**
         * Returned as actionUndoTimeout. Like DEFAULT_NUM_TASK_PER_BATCH and
         * DEFAULT_LOCATION_DISTANCE, it is a fixed value and not a stored setting.
         */
        private const val DEFAULT_ACTION_UNDO_TIMEOUT = 3000
        private const val PREF_KEY_MOBILE_TIMEOUT = "MobileTimeout"
        private const val PREF_KEY_MOBILE_PULL_AGENT_LOCATION_BY_ACTIVITY = "MobilePullAgentLocationByActivity"
        private const val PREF_KEY_REQUIRE_GPS = "requireGps"
        private const val PREF_KEY_REQUIRE_NETWORK_TIME = "requireNetworkTime"
        private const val PREF_KEY_MOBILE_PULL_AGENT_LOCATION_TIME = "MobilePullAgentLocationTime"
        private const val PREF_KEY_BACKGROUND_SUBMISSION_TIME = "BackgroundSubmissionTime"
        private const val PREF_KEY_LAST_CONFIG_MODIFIED_DATE = "lastModifiedConfigBundle"
        private const val PREF_KEY_LAST_CONFIG_MODIFIED_DATE_UI = "lastModifiedConfigBundleUI"
        private const val PREF_KEY_KEEP_FORM_REMARK_PHOTOS_IN_HISTORY = "KeepPhotosInHistory"
        private const val PREF_KEY_KEEP_ATTACHMENTS_IN_HISTORY = "KeepAttachmentsInHistory"
        private const val PREF_KEY_KEEP_SIGNATURE_IN_HISTORY = "KeepSignatureInHistory"
        private const val PREF_KEY_ATTACHMENT_FILE_TYPES = "AttachmentsFileTypes"
        private const val PREF_KEY_ATTACHMENT_TOTAL_MAX_FILE_SIZE = "AttachmentsTotalMaxFileSize"
        private const val PREF_KEY_ALLOW_ROOTED_DEVICE = "allowRootedDevice"
        private const val PREF_KEY_OTP_HAS_SMS_FEATURE = "otpHasSmsFeature"
        private const val PREF_KEY_IS_OTP_ENABLED = "isOtpEnabled"
        private const val PREF_KEY_OTP_TIME_STEP_IN_MILLIS = "otpTimeStepInMillis"
        private const val PREF_KEY_OTP_MESSAGE_FORMAT = "otpMessageFormat"
        private const val PREF_KEY_OTP_TIME_STEP_IN_SECONDS = "otpTimeStepInSeconds"
        private const val PREF_KEY_OTP_LENGTH = "otpLength"
        private const val PREF_KEY_OTP_KEY = "otpKey"
        private const val PREF_KEY_OTP_REQUEST_RECIPIENT = "otpRequestRecipient"
        private const val PREF_KEY_MIGRATED_DBS = "migratedDb"
        private const val PREF_KEY_BARCODE_SCAN_ENABLED = "BarcodeScanEnabled"
        private const val PREF_KEY_SETTINGS_MAP_ENABLED = "SettingsMapEnabled"
        private const val PREF_KEY_MOBILE_HISTORY_RETENTION_DAYS_BEFORE_PURGE = "MobileHistoryRetentionDaysBeforePurge"
        private const val PREF_KEY_SENDER_ID = "SenderId"
        private const val PREF_KEY_TASK_LIST_SORT_FIELD = "taskListSortField"
        private const val PREF_KEY_TASK_LIST_SORT_TYPE = "taskListSortType"
        private const val PREF_KEY_TASK_LIST_SORT_TYPE_IS_LOCALLY_MODIFIED = "taskListSortTypeIsLocallyModified"
        private const val PREF_KEY_IS_UPDATE_AVAILABLE = "isUpdateAvailable"
        private const val PREF_KEY_SAVE_PHOTO_TO_GALLERY = "savePhotoToGallery"
        /**
         * Holds the single instance once created and is typed as the interface, so callers see
         * only SettingsDataSource.
         */
        private var INSTANCE: SettingsDataSource? = null

        /**
         * The instance is created on first access and the same one is returned afterwards. That
         * first access is when the application context is read.
         */
        val instance: SettingsDataSource
            get() {
                if (INSTANCE == null) {
                    INSTANCE = SettingsLocalDataSource()
                }
                return INSTANCE!!
            }
    }

}
