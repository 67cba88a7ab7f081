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
 * Preference-backed settings store. The constructor is private, so callers go through instance.
 * Every key lives in the single preferences file named by PREF_NAME.
 */
class SettingsLocalDataSource private constructor() : HolmesPreferences(LocationAwareApplication.context), SettingsDataSource {

    override fun getTimeout(): Int {
        // Falls back to DEFAULT_TIMEOUT_IN_MILLI until a value is saved.
        return getIntPreference(PREF_NAME, PREF_KEY_MOBILE_TIMEOUT, DEFAULT_TIMEOUT_IN_MILLI)
    }

    override fun getGeolocationByActivity(): List<String> {
        val defaultValues: String = getStringPreference(PREF_NAME, PREF_KEY_MOBILE_PULL_AGENT_LOCATION_BY_ACTIVITY, "")
        // The "|" is escaped because split takes a regex here. dropLastWhile removes trailing
        // empty pieces, so "a|b|" gives [a, b]. An unset or empty value gives an empty list rather
        // than [""].
        return Arrays.asList(*defaultValues.split("\\|".toRegex()).dropLastWhile(String::isEmpty).toTypedArray())
    }

    override fun isGpsRequired(): Boolean {
        return getBooleanPreference(PREF_NAME, PREF_KEY_REQUIRE_GPS, false)
    }

    override fun setGpsRequired(enabled: Boolean) {
        saveBooleanPreference(PREF_NAME, PREF_KEY_REQUIRE_GPS, enabled)

    }

    override fun setNetworkTimeRequired(enabled: Boolean) {
        saveBooleanPreference(PREF_NAME, PREF_KEY_REQUIRE_NETWORK_TIME, enabled)

    }

    override fun getMobilePullAgentLocationTime(): Int {
        // Reads 0 when no pull time has been saved.
        return getIntPreference(PREF_NAME, PREF_KEY_MOBILE_PULL_AGENT_LOCATION_TIME, 0)

    }

    override fun getDefaultLocationDistance(): Int {
        // Fixed value that is not read from preferences.
        return DEFAULT_LOCATION_DISTANCE
    }

    override fun setBarcodeScanEnabled(enabled: Boolean) {
        saveBooleanPreference(PREF_NAME, PREF_KEY_BARCODE_SCAN_ENABLED, enabled)

    }

    override fun setMobilePullAgentLocationTime(time: Int) {
        saveIntPreference(PREF_NAME, PREF_KEY_MOBILE_PULL_AGENT_LOCATION_TIME, time)

    }

    /**
     * apply returns this data source so calls can be chained; the same holds for the other
     * apply-bodied setters.
     */
    override fun setGeolocationByActivity(activity: String) = apply {
        saveStringPreference(PREF_NAME, PREF_KEY_MOBILE_PULL_AGENT_LOCATION_BY_ACTIVITY, activity)
    }

    override fun setTimeout(timeout: Int) {
        saveIntPreference(PREF_NAME, PREF_KEY_MOBILE_TIMEOUT, timeout)
    }

    override fun getBackgroundSubmissionTime(): Int {
        // Falls back to DEFAULT_BACKOFF_TIME until a value is saved.
        return getIntPreference(PREF_NAME, PREF_KEY_BACKGROUND_SUBMISSION_TIME, DEFAULT_BACKOFF_TIME)

    }

    override fun getMobileHistoryRetentionDaysBeforePurge(): Int {
        // Reads 0 when unset, the same value save() writes when no purge setup is sent.
        return getIntPreference(PREF_NAME, PREF_KEY_MOBILE_HISTORY_RETENTION_DAYS_BEFORE_PURGE, 0)
    }

    override fun setMobileHistoryRetentionDaysBeforePurge(days: Int) {
        saveIntPreference(PREF_NAME, PREF_KEY_MOBILE_HISTORY_RETENTION_DAYS_BEFORE_PURGE, days)
    }

    override fun setBackgroundSubmissionTime(time: Int) {
        saveIntPreference(PREF_NAME, PREF_KEY_BACKGROUND_SUBMISSION_TIME, time)

    }

    override fun setLastConfigModifiedDate(date: Date?) = apply {
        // A null date is stored as an empty string. That is the same value the String overload
        // stores when passed "".
        saveStringPreference(PREF_NAME, PREF_KEY_LAST_CONFIG_MODIFIED_DATE, if (date != null) DateTimeUtil.convertDateToStringUTCFormat(date) else "")
    }

    override fun setLastConfigModifiedDate(value: String?) {
        saveStringPreference(PREF_NAME, PREF_KEY_LAST_CONFIG_MODIFIED_DATE, value)
    }

    override fun getLastConfigModifiedDate(): String {
        return getStringPreference(PREF_NAME, PREF_KEY_LAST_CONFIG_MODIFIED_DATE)
    }

    override fun setLastConfigModifiedDateUi(value: String?) {
        saveStringPreference(PREF_NAME, PREF_KEY_LAST_CONFIG_MODIFIED_DATE_UI, value)
    }

    override fun getLastConfigModifiedDateUi(): String {
        return getStringPreference(PREF_NAME, PREF_KEY_LAST_CONFIG_MODIFIED_DATE_UI)
    }

    override fun getActionUndoTimeout(): Int {
        // Fixed value that is not read from preferences.
        return DEFAULT_ACTION_UNDO_TIMEOUT
    }

    override fun getNumTaskPerBatchDownload(): Int {
        // Fixed value that is not read from preferences.
        return DEFAULT_NUM_TASK_PER_BATCH
    }

    override fun setKeepAttachmentsInHistory(enabled: Boolean) {
        saveBooleanPreference(PREF_NAME, PREF_KEY_KEEP_ATTACHMENTS_IN_HISTORY, enabled)
    }

    override fun setKeepFormRemarkPhotosInHistory(enabled: Boolean) {
        saveBooleanPreference(PREF_NAME, PREF_KEY_KEEP_FORM_REMARK_PHOTOS_IN_HISTORY, enabled)
    }

    override fun setKeepSignatureInHistory(enabled: Boolean) {
        saveBooleanPreference(PREF_NAME, PREF_KEY_KEEP_SIGNATURE_IN_HISTORY, enabled)
    }

    override fun setAttachmentFileTypes(fileTypes: List<AttachmentFileType>) = apply {
        // Types with a null extension are dropped before joining, so no "null" text is written.
        // For example, pdf, null, jpg is stored as "pdf,jpg". An empty list stores "".
        saveStringPreference(PREF_NAME, PREF_KEY_ATTACHMENT_FILE_TYPES, fileTypes
                .filterNot { it.fileExtension == null }
                .map(AttachmentFileType::fileExtension)
                .joinToString(","))
    }

    override fun setAttachmentTotalMaxFileSize(size: Long) {
        saveLongPreference(PREF_NAME, PREF_KEY_ATTACHMENT_TOTAL_MAX_FILE_SIZE, size)
    }

    override fun getKeepAttachmentsInHistory(): Boolean {
        return getBooleanPreference(PREF_NAME, PREF_KEY_KEEP_ATTACHMENTS_IN_HISTORY, false)
    }

    override fun getKeepFormRemarkPhotosInHistory(): Boolean {
        return getBooleanPreference(PREF_NAME, PREF_KEY_KEEP_FORM_REMARK_PHOTOS_IN_HISTORY, false)
    }

    override fun getKeepSignatureInHistory(): Boolean {
        return getBooleanPreference(PREF_NAME, PREF_KEY_KEEP_SIGNATURE_IN_HISTORY, false)
    }

    override fun getAttachmentFileTypes(): Array<String> {
        // Unlike the activity list, empty pieces are kept here. An unset value yields a
        // one-element array holding "", and "pdf,jpg" yields [pdf, jpg].
        return getStringPreference(PREF_NAME, PREF_KEY_ATTACHMENT_FILE_TYPES, "").split(",").toTypedArray()
    }

    override fun getAttachmentTotalMaxFileSize(): Long {
        // Reads 0 when no limit has been saved.
        return getLongPreference(PREF_NAME, PREF_KEY_ATTACHMENT_TOTAL_MAX_FILE_SIZE, 0)
    }

    override fun isRootedDeviceAllowed(): Boolean {
        // Defaults to true, so rooted devices count as allowed until setup says otherwise.
        return getBooleanPreference(PREF_NAME, PREF_KEY_ALLOW_ROOTED_DEVICE, true)
    }

    override fun setRootedDeviceAllowed(enabled: Boolean) {
        saveBooleanPreference(PREF_NAME, PREF_KEY_ALLOW_ROOTED_DEVICE, enabled)
    }

    override fun setOtpHasSmsFeature(enabled: Boolean) {
        saveBooleanPreference(PREF_NAME, PREF_KEY_OTP_HAS_SMS_FEATURE, enabled)
    }

    override fun setOtpEnabled(enabled: Boolean) {
        saveBooleanPreference(PREF_NAME, PREF_KEY_IS_OTP_ENABLED, enabled)
    }

    override fun setOtpMessageFormat(value: String?) {
        saveStringPreference(PREF_NAME, PREF_KEY_OTP_MESSAGE_FORMAT, value)
    }

    override fun setOtpTimeStepInSeconds(value: Long) {
        saveLongPreference(PREF_NAME, PREF_KEY_OTP_TIME_STEP_IN_SECONDS, value)
    }

    override fun setOtpTimeStepInMillis(value: Long) {
        saveLongPreference(PREF_NAME, PREF_KEY_OTP_TIME_STEP_IN_MILLIS, value)
    }

    override fun setOtpLength(length: Int) {
        saveIntPreference(PREF_NAME, PREF_KEY_OTP_LENGTH, length)
    }

    override fun setOtpKey(value: String?) {
        saveStringPreference(PREF_NAME, PREF_KEY_OTP_KEY, value)
    }

    override fun setOtpRequestRecipient(value: String?) {
        saveStringPreference(PREF_NAME, PREF_KEY_OTP_REQUEST_RECIPIENT, value)
    }

    override fun getOtpHasSmsFeature(): Boolean {
        return getBooleanPreference(PREF_NAME, PREF_KEY_OTP_HAS_SMS_FEATURE, false)
    }

    override fun isOtpEnabled(): Boolean {
        return getBooleanPreference(PREF_NAME, PREF_KEY_IS_OTP_ENABLED, false)
    }

    override fun getOtpRequestRecipient(): String {
        return getStringPreference(PREF_NAME, PREF_KEY_OTP_REQUEST_RECIPIENT)
    }

    override fun getOtpMessageFormat(): String {
        return getStringPreference(PREF_NAME, PREF_KEY_OTP_MESSAGE_FORMAT)
    }

    override fun getOtpKey(): String {
        return getStringPreference(PREF_NAME, PREF_KEY_OTP_KEY)
    }

    override fun getOtpLength(): Int {
        // Reads 0 when unset, although save() writes 6 when no OTP settings are sent.
        return getIntPreference(PREF_NAME, PREF_KEY_OTP_LENGTH, 0)
    }

    override fun getOtpTimeStepInSeconds(): Long {
        return getLongPreference(PREF_NAME, PREF_KEY_OTP_TIME_STEP_IN_SECONDS, 0)
    }

    override fun getOtpTimeStepInMillis(): Long {
        return getLongPreference(PREF_NAME, PREF_KEY_OTP_TIME_STEP_IN_MILLIS, 0)
    }

    override fun hasMigrated(dbPath: String): Boolean {
        // This is a plain contains check against the whole pipe-joined string, not a lookup in a
        // parsed list.
        return migratedDbs.contains(dbPath)
    }

    override fun getMigratedDbs(): String {
        return getStringPreference(PREF_NAME, PREF_KEY_MIGRATED_DBS, "")

    }

    override fun setMigratedDbs(value: String) {
        saveStringPreference(PREF_NAME, PREF_KEY_MIGRATED_DBS, value)
    }

    override fun isNetworkTimeRequired(): Boolean {
        return getBooleanPreference(PREF_NAME, PREF_KEY_REQUIRE_NETWORK_TIME, false)
    }

    override fun addMigratedDb(dbPath: String) {
        // The migrated-database list is one string where each path is followed by "|". Adding
        // "a.db" then "b.db" gives "a.db|b.db|". Nothing here removes or deduplicates entries, so
        // adding the same path twice stores it twice.
        migratedDbs += "$dbPath|"
    }

    override fun isBarcodeScanEnabled(): Boolean {
        return getBooleanPreference(PREF_NAME, PREF_KEY_BARCODE_SCAN_ENABLED, false)
    }

    override fun setSettingsMapEnabled(enabled: Boolean) {
        saveBooleanPreference(PREF_NAME, PREF_KEY_SETTINGS_MAP_ENABLED, enabled)
    }

    override fun getSettingsMapEnabled(): Boolean {
        return false
    }

    /**
     * Copies server setup into preferences, one key at a time. mobileSetup and mapSettings must be
     * non-null. If either is null, the !! throws before any key is written.
     */
    override fun save(setup: Setup) : SettingsDataSource {
        val mobileSetup = setup.mobileSetup!!
        val mapSettings = setup.mapSettings!!
        setTimeout(mobileSetup.mobileApplicationTimeout)
        setBackgroundSubmissionTime(mobileSetup.backgroundSubmissionTime)
        val pullMobileGeolocationSettings = mapSettings.pullMobileGeolocationSettings
        // When pull-geolocation settings are absent, the previous pull time and activity list are
        // left untouched rather than reset. The activity list is likewise kept when only its value
        // is null.
        if (pullMobileGeolocationSettings != null) {
            setMobilePullAgentLocationTime(pullMobileGeolocationSettings.mapPullAgentsGeolocationEvery)
            if (pullMobileGeolocationSettings.mapPullAgentsGeolocationByActivity != null) {
                setGeolocationByActivity(pullMobileGeolocationSettings.mapPullAgentsGeolocationByActivity)
            }
        }
        setSettingsMapEnabled(mapSettings.isMobileMapsEnabled)
        setBarcodeScanEnabled(mobileSetup.isBarcodeScanEnabled)
        setRootedDeviceAllowed(mobileSetup.isRootedDeviceAllowed)
        setGpsRequired(mobileSetup.isRequireGps)
        setNetworkTimeRequired(mobileSetup.isRequireNetworkTime)
        setKeepAttachmentsInHistory(mobileSetup.isKeepAttachmentsInHistory)
        setKeepFormRemarkPhotosInHistory(mobileSetup.isKeepFormRemarkPhotosInHistory)
        setKeepSignatureInHistory(mobileSetup.isKeepSignatureInHistory)
        setSavePhotoToGallery(mobileSetup.isSavePhotoToGallery)
        // filterBy is written as the sort field and sortBy as the sort type. Both are stored as
        // raw ints and converted back through fromInt on read.
        setTaskListSortField(mobileSetup.filterBy)
        setTaskListSortType(mobileSetup.sortBy)
        // Attachment file types are only overwritten when the server sends a list. A null list
        // keeps the old value.
        if (setup.taskSetup != null) {
            if (setup.taskSetup.attachmentFileTypes != null) {
                setAttachmentFileTypes(setup.taskSetup.attachmentFileTypes)
            }
        }
        // The total size is written whenever taskSetup exists, even if the file-type list was
        // null.
        if (setup.taskSetup != null) {
            setAttachmentTotalMaxFileSize(setup.taskSetup.maxTotalAttachmentFileSize)
        }
        // A missing purge setup stores 0 days.
        setMobileHistoryRetentionDaysBeforePurge(if (setup.purgeSetup != null) setup.purgeSetup.purgeMobileHistoryRetentionInDays else 0)
        // Without OTP settings, every OTP key below is reset to a default instead of keeping the
        // old value.
        setOtpEnabled(if (setup.otpSettings != null) setup.otpSettings.enabled else false)
        // The same expiry is stored in two units so readers need not convert. With the default of
        // 3 minutes this gives 180 seconds, and the next line gives 180000 milliseconds.
        setOtpTimeStepInSeconds(TimeUnit.MINUTES.toSeconds(if (setup.otpSettings != null) setup.otpSettings.expirationInMinutes else 3L))
        setOtpTimeStepInMillis(TimeUnit.MINUTES.toMillis(if (setup.otpSettings != null) setup.otpSettings.expirationInMinutes else 3L))
        // Length falls back to 6 when OTP settings are absent.
        setOtpLength(if (setup.otpSettings != null) setup.otpSettings.length else 6)
        // Absent OTP settings store null for the format, key and recipient strings.
        setOtpMessageFormat(if (setup.otpSettings != null) setup.otpSettings.messageFormat else null)
        setOtpKey(if (setup.otpSettings != null) setup.otpSettings.secretKey else null)
        setOtpRequestRecipient(if (setup.otpSettings != null) setup.otpSettings.smsReceiver else null)
        return this
    }

    override fun getSenderId(): String {
        return getStringPreference(PREF_NAME, PREF_KEY_SENDER_ID, "")

    }

    override fun setSenderId(value: String) {
        saveStringPreference(PREF_NAME, PREF_KEY_SENDER_ID, value)
    }

    override fun getTaskListSortField(): TaskListSortField {
        // If nothing is stored, the int of TaskListSortField.default is read and converted back
        // through fromInt.
        return TaskListSortField.fromInt(getIntPreference(PREF_NAME, PREF_KEY_TASK_LIST_SORT_FIELD, TaskListSortField.default.value))
    }

    override fun setTaskListSortField(field: Int) = apply {
        saveIntPreference(PREF_NAME, PREF_KEY_TASK_LIST_SORT_FIELD, field)
    }

    override fun getTaskListSortType(): TaskListSortType {
        // Same read path as the sort field, using TaskListSortType.default when unset.
        return TaskListSortType.fromInt(getIntPreference(PREF_NAME, PREF_KEY_TASK_LIST_SORT_TYPE, TaskListSortType.default.value))
    }

    override fun setTaskListSortType(type: Int) = apply {
        saveIntPreference(PREF_NAME, PREF_KEY_TASK_LIST_SORT_TYPE, type)
    }

    override fun isTaskListSortTypeLocallyModified(): Boolean {
        return getBooleanPreference(PREF_NAME, PREF_KEY_TASK_LIST_SORT_TYPE_IS_LOCALLY_MODIFIED, false)
    }

    override fun setTaskListSortTypeLocallyModified(enabled: Boolean) {
        saveBooleanPreference(PREF_NAME, PREF_KEY_TASK_LIST_SORT_TYPE_IS_LOCALLY_MODIFIED, enabled)
    }

    override fun isUpdateAvailable(): Boolean{
        return getBooleanPreference(PREF_NAME,PREF_KEY_IS_UPDATE_AVAILABLE,false)
    }

    override fun setUpdateAvailable(enabled: Boolean) {
        saveBooleanPreference(PREF_NAME,PREF_KEY_IS_UPDATE_AVAILABLE, enabled)
    }

    override fun isSavePhotoToGallery(): Boolean {
        // Defaults to true until a value is saved.
        return getBooleanPreference(PREF_NAME,PREF_KEY_SAVE_PHOTO_TO_GALLERY,true)
    }

    override fun setSavePhotoToGallery(enabled: Boolean) {
            saveBooleanPreference(PREF_NAME,PREF_KEY_SAVE_PHOTO_TO_GALLERY, enabled)
    }

    companion object {

        private const val PREF_NAME = "Settings"
        /**
         * 900000 ms is 15 minutes.
         */
        const val DEFAULT_TIMEOUT_IN_MILLI = 900000
        private const val DEFAULT_BACKOFF_TIME = 30000
        private const val DEFAULT_LOCATION_DISTANCE = 15
        private const val DEFAULT_NUM_TASK_PER_BATCH = 10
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
        private var INSTANCE: SettingsDataSource? = null

        /**
         * Created on first access and cached in INSTANCE. Every later call returns the same
         * object.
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
