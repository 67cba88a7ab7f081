/*
 * Carries one task update keyed by event and service type, and converts it to and from a stored
 * entity. toEntity serializes the whole model to JSON with a Date serializer and copies a few
 * fields into entity columns beside that JSON. toModel parses the JSON back with the matching Date
 * deserializer, then restores the mobile id from the entity column.
 */
package com.cynovio.holmes.api.model

import com.cynovio.holmes.api.DateDeserializer
import com.cynovio.holmes.api.DateSerializer
import com.cynovio.holmes.commons.logs.Logger
import com.cynovio.holmes.commons.util.GsonUtil
import com.cynovio.holmes.data.source.local.entity.UpdateTaskModelEntity

import java.util.Date

/**
 * Only eventId and serviceTypeId are required; every other property starts null and is filled in
 * after construction.
 */
class UpdateTaskModel(
    val eventId: String,
    val serviceTypeId: String
) {
    var taskNumber: String? = null
    var taskStatus: String? = null
    var action: String? = null
    var objectId: String? = null
    var taskId: String? = null
    var screenUrl: String? = null
    var capturedMobileLocation: com.cynovio.holmes.api.model.Address? = null
    var timestamp: Date? = null
    var mobileTaskId: Int? = null
    var attachments: List<UpdateTaskAttachmentModel>? = null
    var remarks: List<UpdateTaskRemarkModel>? = null
    var auditLogs: List<UpdateTaskAuditLogModel>? = null
    var fields: List<UpdateTaskFormFieldModel>? = null
    var forms: List<UpdateTaskFormModel>? = null
    var statusLogs: List<UpdateTaskStatusLogModel>? = null
    var isTaskOutgoing: Boolean? = null
    var isDeleted: Boolean? = null

    fun toLogString(): String = "{ EventId = $eventId, TaskNumber = $taskNumber , TaskID = $taskId , ObjectId = $objectId , TaskStatus = $taskStatus }"

    /**
     * Returns only the task number, or an empty string when it is null, so plain string output
     * leaves out every other field.
     */
    override fun toString(): String = taskNumber ?: ""

    companion object Mapper {

        fun toEntity(updateTaskModel: UpdateTaskModel): UpdateTaskModelEntity? {
            val updateTaskModelJson = GsonUtil.toJson(updateTaskModel, mapOf(Date::class.java to DateSerializer()))
            // A null or empty JSON result gives no entity rather than one with blank content.
            return if (updateTaskModelJson.isNullOrEmpty().not()) {
                UpdateTaskModelEntity(updateTaskModel.mobileTaskId, updateTaskModel.eventId, updateTaskModelJson, updateTaskModel.timestamp, updateTaskModel.isTaskOutgoing)
            } else null
        }

        fun toModel(updateTaskModelEntity: UpdateTaskModelEntity): UpdateTaskModel? {
            val updateTaskModel =
                try {
                    GsonUtil.fromJson(
                        updateTaskModelEntity.updateTaskModel, UpdateTaskModel::class.java,
                        mapOf(Date::class.java to DateDeserializer())
                    )
                } catch (e: Exception) {
                    // Any parse failure is logged and turns into a null result instead of
                    // propagating to the caller.
                    Logger.e(GsonUtil.javaClass.simpleName, "Error encountered on content conversion (fromJson): $e")
                    null
                } as UpdateTaskModel?
            return updateTaskModel?.also {
                // The entity's mobileTaskId column overwrites whatever the JSON held, so the
                // stored key wins.
                it.mobileTaskId = updateTaskModelEntity.mobileTaskId
            }
        }
    }
}
