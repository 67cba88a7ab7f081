/*
 * Declares the configuration store for app-wide settings: OTP parameters, attachment limits,
 * history retention, sorting of the task list, feature flags and timeouts. Several values can be
 * set in a different shape than they are read. For example, file types go in as a list and come
 * out as an array of strings, and sort settings go in as Ints and come out as enums. Mutating
 * methods return the store itself so calls can be chained, and save applies a whole Setup at once.
 */
package com.cynovio.holmes.data.source

import com.cynovio.holmes.model.AttachmentFileType
import com.cynovio.holmes.model.Setup
import com.cynovio.holmes.model.TaskListSortField
import com.cynovio.holmes.model.TaskListSortType
import java.util.Date

interface SettingsDataSource {

    /**
     * Pairs with hasMigrated, so a database name recorded here can later be checked.
     */
    fun addMigratedDb(dbName: String)

    val actionUndoTimeout: Int

    val attachmentFileTypes: Array<String>

    /**
     * Takes AttachmentFileType objects, but attachmentFileTypes reads back as a string array.
     */
    fun setAttachmentFileTypes(fileTypes: List<AttachmentFileType>): SettingsDataSource

    val defaultLocationDistance: Int

    val geolocationByActivity: List<String>

    /**
     * Takes a single activity, while the getter returns a list.
     */
    fun setGeolocationByActivity(activity: String): SettingsDataSource

    /**
     * Readable and writable as a String, and also settable from a Date through the method below.
     */
    var lastConfigModifiedDate: String?

    fun setLastConfigModifiedDate(lastModifiedDate: Date?): SettingsDataSource

    val numTaskPerBatchDownload: Int

    var otpKey: String?

    var otpRequestRecipient: String?

    var otpMessageFormat: String?

    var otpTimeStepInSeconds: Long

    /**
     * Exposed alongside otpTimeStepInSeconds, so an implementation must keep the two units
     * consistent.
     */
    var otpTimeStepInMillis: Long

    var otpLength: Int

    var otpHasSmsFeature: Boolean

    val taskListSortField: TaskListSortField

    /**
     * Takes a raw Int, while taskListSortField reads back as a TaskListSortField.
     */
    fun setTaskListSortField(sortField: Int): SettingsDataSource

    val taskListSortType: TaskListSortType

    fun setTaskListSortType(sortType: Int): SettingsDataSource

    /**
     * Applies a whole Setup and returns the store for chaining.
     */
    fun save(setup: Setup): SettingsDataSource

    var backgroundSubmissionTime: Int

    var attachmentTotalMaxFileSize: Long

    /**
     * Exposes the migrated-database names as one nullable String.
     */
    var migratedDbs: String?

    var lastConfigModifiedDateUi: String?

    var isBarcodeScanEnabled: Boolean

    var isGpsRequired: Boolean

    var isNetworkTimeRequired: Boolean

    var isOtpEnabled: Boolean

    var isRootedDeviceAllowed: Boolean

    var isSavePhotoToGallery: Boolean

    var isTaskListSortTypeLocallyModified: Boolean

    var isUpdateAvailable: Boolean

    var keepAttachmentsInHistory: Boolean

    var keepFormRemarkPhotosInHistory: Boolean

    var keepSignatureInHistory: Boolean

    var mobileHistoryRetentionDaysBeforePurge: Int

    var mobilePullAgentLocationTime: Int

    var senderId: String?

    var settingsMapEnabled: Boolean

    var timeout: Int

    fun hasMigrated(dbName: String): Boolean

}
