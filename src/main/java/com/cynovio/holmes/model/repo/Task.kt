/*
 * Maps a task row in the ORMLite "task" table, loading remarks eagerly, forms and attachments
 * lazily, and both address rows by foreign id, and carries the sync bookkeeping kept on each task.
 * Sync state is split across syncStatusInt and the pendingSubmit and readyForSync flags: the
 * syncStatus setter keeps them aligned, and isForSyncing reads all three. Properties marked
 * @Transient become JVM transient fields, so Gson's default settings leave them out of the JSON
 * that toTaskSnapshot stores. createFrom rebuilds a Task from such JSON and returns null when
 * parsing throws. Equality uses the server id when both tasks have one and the locally generated
 * id otherwise.
 */
package com.cynovio.holmes.model.repo

import com.cynovio.holmes.api.FormFieldSerializer
import com.cynovio.holmes.commons.logs.Logger
import com.cynovio.holmes.commons.util.GsonUtil
import com.cynovio.holmes.data.source.local.entity.TaskSnapshotEntity
import com.cynovio.holmes.tasksnapshot.domain.model.TaskSnapshot
import com.cynovio.holmes.util.DateTimeUtil
import com.cynovio.holmes.validator.FieldFormatValidator
import com.google.gson.GsonBuilder
import com.google.gson.annotations.SerializedName
import com.j256.ormlite.field.DataType
import com.j256.ormlite.field.DatabaseField
import com.j256.ormlite.field.ForeignCollectionField
import com.j256.ormlite.table.DatabaseTable
import java.util.ArrayList
import java.util.Date

@DatabaseTable(tableName = "task")
class Task {
    @DatabaseField
    var isMessageChecked: Boolean = false
    @DatabaseField
    var canUpdateScheduledDate: Boolean = false
    @DatabaseField
    var workingOnId: String? = null
    @DatabaseField
    var workingOnName: String? = null
    @DatabaseField
    var messageReadByIds: String? = null
    @DatabaseField(defaultValue = "")
    var mobileLastModifiedDate: String? = null

    /**
     * Set only together with dateCreated in updateDateCreated, from the same Date but in a second
     * format.
     */
    @DatabaseField
    @Transient
    var dateCreatedIdentifier: String? = null

    @DatabaseField(columnName = "dispatchAcknowledged")
    @SerializedName("dispatchAcknowledged")
    var isDispatchAcknowledged: Boolean = false

    @DatabaseField
    var dateCreated: String? = null

    @DatabaseField
    @Transient
    var isStub: Boolean = false

    @DatabaseField(columnName = "pendingSubmit")
    @Transient
    var isPendingSubmit: Boolean = false

    @DatabaseField
    var agentId: String? = null

    @DatabaseField
    var lastAssignedAgentId: String? = null

    @DatabaseField
    var assignedDate: String? = null

    @DatabaseField
    @Transient
    var isDispatchDateTimeModified: Boolean = false

    @DatabaseField
    var dispatchTimeInSeconds: Long? = null

    /**
     * Stored as a yyyy-MM-dd string, so any time of day is dropped on save; any non-null value
     * makes isArchive true.
     */
    @DatabaseField(canBeNull = true, dataType = DataType.DATE_STRING, format = "yyyy-MM-dd")
    var archiveDate: Date? = null

    @DatabaseField(defaultValue = "")
    @Transient
    var submittedDate: String? = null

    @DatabaseField
    var dueDate: String? = null

    /**
     * Eager, so remarks arrive with each queried task, while forms and attachments below are lazy
     * collections that query the database when iterated.
     */
    @ForeignCollectionField(eager = true, foreignFieldName = "task")
    var remarks: Collection<Remark>? = null

    @DatabaseField(columnName = "readyForSync")
    @Transient
    var isReadyForSync: Boolean = false

    @Transient
    var didPerformAction: Boolean = false

    @DatabaseField
    var createdBy: String? = null

    @ForeignCollectionField(eager = false, foreignFieldName = "task")
    var forms: Collection<@JvmSuppressWildcards Form>? = null

    @ForeignCollectionField(eager = false, foreignFieldName = "task")
    var attachments: MutableCollection<TaskAttachment>? = null

    @DatabaseField
    @Transient
    var originalTaskStatus: String? = null

    @DatabaseField(columnName = "saved")
    @Transient
    var isSaved: Boolean = false

    /**
     * The column holds the address row's id, and foreignAutoRefresh loads the full AddressEntity
     * whenever the task is read.
     */
    @DatabaseField(columnName = "addressId", foreign = true, foreignAutoRefresh = true)
    var dispatchAddress: AddressEntity? = null

    @DatabaseField(unique = true)
    var id: String? = null

    @DatabaseField
    @Transient
    var nextTaskStatus: String? = null

    @DatabaseField
    var correlationId: String? = null

    @DatabaseField
    var taskStatus: String? = null

    @DatabaseField
    var serviceTypeId: String? = null

    /**
     * lateinit, so reading it before assignment throws; toLogString reads it unconditionally.
     */
    @DatabaseField
    lateinit var taskNumber: String

    @DatabaseField
    var lastModifiedDate: String? = null

    @DatabaseField(defaultValue = "")
    var objectId: String? = null

    /**
     * A non-empty server id marks a web task; tasks created on the device keep id null or empty
     * and are identified by mobileTaskId.
     */
    val isFromWeb: Boolean
        get() = !id.isNullOrEmpty()

    /**
     * Assigned by ORMLite on insert and 0 before that, so two unsaved tasks without server ids
     * compare equal.
     */
    @DatabaseField(generatedId = true)
    var mobileTaskId: Int = 0

    /**
     * The JvmName makes Java callers use hasAttachment() instead of getHasAttachment().
     */
    @DatabaseField
    @Transient
    @get:JvmName("hasAttachment")
    var hasAttachment: Boolean = false

    @DatabaseField(dataType = DataType.DATE_LONG)
    var dispatchDate: Date? = null

    @DatabaseField
    var priority: Int = 0

    /**
     * The column default 0 decodes to OnHold, while a newly constructed object starts at
     * Unavailable (-1); read and write it through syncStatus.
     */
    @DatabaseField(columnName = "syncStatus", defaultValue = "0")
    @Transient
    var syncStatusInt: Int = SyncStatus.Unavailable.value

    @DatabaseField(columnName = "valid")
    @Transient
    var isValid: Boolean = true

    @DatabaseField(foreign = true, foreignAutoRefresh = true, columnName = "geolocationId")
    var capturedMobileLocation: AddressEntity? = null

    @DatabaseField(defaultValue = "")
    var displayText: String? = null

    /**
     * Example: setting Started stores 2 with both flags true; Ready stores 1 with pending false
     * and ready true; OnHold, Done or Unavailable clear both flags.
     */
    var syncStatus: SyncStatus
        get() = SyncStatus.ofValue(syncStatusInt)
        set(value) {
            syncStatusInt = value.value
            // Keep the pending and ready flags in step with the status
            when (value) {
                SyncStatus.Started -> {
                    isPendingSubmit = true
                    isReadyForSync = true
                }

                SyncStatus.Ready -> {
                    isPendingSubmit = false
                    isReadyForSync = true
                }

                else -> {
                    isPendingSubmit = false
                    isReadyForSync = false
                }
            }
        }

    /**
     * When either side lacks a server id the local ids decide, so a task with id "A" and
     * mobileTaskId 5 equals one with a null id and mobileTaskId 5.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other == null || other::class.java != this::class.java) return false

        other as Task

        return if (id.isNullOrEmpty() || other.id.isNullOrEmpty()) {
            mobileTaskId == other.mobileTaskId
        } else {
            id == other.id
        }
    }

    /**
     * The action is skipped when the address is null or its toString is empty.
     */
    fun executeForNavigableDispatchAddress(action: (AddressEntity) -> Unit) {
        val dispAddress = dispatchAddress
        if (dispAddress != null && !dispAddress.toString().isEmpty()) {
            action(dispAddress)
        }
    }

    /**
     * Returns the labels of fields editable on the given screen whose value fails the format check
     * for its type, required flag and metadata, where a non-null validator result counts as
     * failure. Labels come in form and field order. No forms gives an empty list, and every form
     * must have non-null fields.
     */
    fun fieldsWithInvalidValue(taskScreen: String): MutableList<String> {
        val wrongFields: MutableList<String> = ArrayList()
        if (forms != null) {
            for (form in forms!!) {
                for (field in form.fields!!) {
                    val isRequired = field.isRequired(taskScreen)
                    val isForDisplayOnly = field.isDisabled(taskScreen)
                    if (!isForDisplayOnly && FieldFormatValidator.isValid(
                            field.type,
                            field.value,
                            isRequired,
                            field.metadata
                        ) != null
                    ) {
                        wrongFields.add(field.label)
                    }
                }
            }
        }

        return wrongFields
    }

    val isArchive: Boolean
        get() = archiveDate != null

    /**
     * The flags are checked as well as the status, because they are stored columns that can be
     * written without going through the setter.
     */
    val isForSyncing: Boolean
        get() = syncStatus == SyncStatus.Ready || syncStatus == SyncStatus.Started || isPendingSubmit || isReadyForSync

    /**
     * SyncStatus prints the decoded name, so an unknown stored int shows as Unavailable.
     */
    fun toLogString(): String {
        val taskString = java.lang.StringBuilder()
        taskString.append("{ TaskNumber = ").append(taskNumber)
            .append(" , MobileID = ").append(mobileTaskId)
            .append(" , TaskID = ").append(id)
            .append(" , Status = ").append(taskStatus)
            .append(" , isPending = ").append(isPendingSubmit)
            .append(" , isReadyForSync = ").append(isReadyForSync)
            .append(" , SyncStatus = ").append(syncStatus.name)
            .append(" }")

        return taskString.toString()
    }

    /**
     * Registering FormFieldSerializer gives the FormField values inside forms that custom
     * encoding; the snapshot is keyed by mobileTaskId.
     */
    fun toTaskSnapshot(): TaskSnapshotEntity {
        val gson = GsonBuilder()
            .registerTypeAdapter(FormField::class.java, FormFieldSerializer())
            .create()

        return TaskSnapshotEntity(mobileTaskId, gson.toJson(this, Task::class.java))
    }

    /**
     * Both strings come from the same instant, so the two stored forms always agree.
     */
    fun updateDateCreated(date: Date) {
        dateCreated = DateTimeUtil.MOBILE_DATE_FORMAT.format(date)
        dateCreatedIdentifier = DateTimeUtil.MOBILE_DATE_IDENTIFIER.format(date)
    }

    companion object {
        const val TABLE_NAME = "task"
        const val TYPE_TASK = 1
        const val TYPE_APP = 2

        /**
         * Any exception from parsing is logged and turned into null, so callers must handle a
         * missing Task.
         */
        fun createFrom(snapshot: TaskSnapshot?): Task? {
            return try {
                GsonUtil.fromJson(snapshot?.taskSnapshot, Task::class.java, null)
            } catch (e: Exception) {
                Logger.e(GsonUtil.javaClass.simpleName, "Error encountered on content conversion (fromJson): $e")
                null
            }
        }
    }

    enum class SyncStatus(val value: Int) {
        Unavailable(-1), OnHold(0), Ready(1), Started(2), Done(3);

        companion object {
            /**
             * Linear search over the constants; an unmatched value such as 7 falls back to
             * Unavailable.
             */
            fun ofValue(value: Int): SyncStatus {
                return values().firstOrNull { it.value == value } ?: Unavailable
            }
        }
    }
}
