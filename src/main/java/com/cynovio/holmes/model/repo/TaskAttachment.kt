/*
 * Maps a task attachment to the ORMLite table taskAttachment. Each attachment links to its Task
 * and to an AddressEntity for the captured location. Its media kind comes from the MIME type, and
 * whether it is still local comes from the web path. Instances are made either by the constructor
 * or by the nested Builder, which collects values and passes them by position to the constructor
 * in build. Equality and hashing follow mobileTaskAttachmentId, and rows not yet saved fall back
 * to mobileFileName.
 */
package com.cynovio.holmes.model.repo

import android.text.TextUtils
import com.cynovio.holmes.commons.extensions.any.ifNotNull
import com.cynovio.holmes.util.FileUtil
import com.j256.ormlite.field.DatabaseField
import com.j256.ormlite.table.DatabaseTable
import java.util.Date

/**
 * The generated mobileTaskAttachmentId is the primary key, and task and capturedLocation are
 * stored as foreign ids in taskId and addressId. Only capturedLocation is auto-refreshed on load,
 * so a loaded task holds just its id until it is refreshed.
 */
@DatabaseTable(tableName = "taskAttachment")
class TaskAttachment(@Transient @DatabaseField(columnName = "taskId",
        foreign = true) var task: Task? = null,

                     @DatabaseField(generatedId = true)
                     var mobileTaskAttachmentId: Int = 0,

                     @DatabaseField(columnName = "addressId",
                             foreign = true,
                             foreignAutoRefresh = true) var capturedLocation: AddressEntity? = null,

                     @DatabaseField var capturedDateTime: Date? = null,

                     @DatabaseField var id: String? = null,

                     @Transient @DatabaseField var isArchive: Boolean = false,

                     @DatabaseField var fileName: String? = null,

                     @DatabaseField var mobileFileName: String? = null,

                     @DatabaseField var authorId: String? = null,

                     @DatabaseField var length: Int = 0,

                     @DatabaseField var mimeType: String? = null,

                     @DatabaseField var tenantId: String? = null,

                     @Transient @DatabaseField var originalFileName: String? = null,

                     @Transient @DatabaseField var fileSize: Long = 0,

                     @DatabaseField var uploadedDateTime: Date? = null,

                     @Transient @DatabaseField var webPath: String? = null,

                     @DatabaseField var correlationId: String? = null,

                     @DatabaseField var objectId: String? = null,

                     @DatabaseField var thumbnailId: String? = null,

                     @DatabaseField var localUri: String? = null,

                     @DatabaseField var originUrl: String? = null

) {
    // Kept in memory only: it has no DatabaseField annotation, so ORMLite neither stores nor loads
    // it.
    var photo: Photo? = null

    // Both media checks pass false as the default for a null mimeType, so an attachment with no
    // type is neither image nor video.
    val isImage : Boolean
        get() =  ifNotNull(mimeType, default = false) { FileUtil.isImageType(it) }

    val isVideo : Boolean
        get() = ifNotNull(mimeType, default = false) { FileUtil.isVideoType(it) }

    val isMedia: Boolean
        get() = isImage || isVideo

    // Attachments not yet uploaded have no web path
    val isLocalAttachment : Boolean
        get() = webPath == null

    // Each setter returns the same Builder for chaining, and fields that are never set keep the
    // constructor's defaults.
    class Builder {

        private var _task: Task? = null
        private var _mobileTaskAttachmentId = 0
        private var _capturedLocation: AddressEntity? = null
        private var _capturedDateTime: Date? = null
        private var _id: String? = null
        private var _isArchive = false
        private var _fileName: String? = null
        private var _mobileFileName: String? = null
        private var _authorId: String? = null
        private var _length = 0
        private var _mimeType: String? = null
        private var _tenantId: String? = null
        @Transient
        private var _originalFileName: String? = null
        @Transient
        private var _fileSize: Long = 0
        private var _uploadedDateTime: Date? = null
        private var objectId: String? = null
        fun task(_task: Task): Builder {
            this._task = _task
            return this
        }

        fun mobileTaskAttachmentId(mobileTaskAttachmentId: Int): Builder {
            _mobileTaskAttachmentId = mobileTaskAttachmentId
            return this
        }

        /**
         * Unlike the other setters, this one accepts null, so an optional location can be passed
         * straight through.
         */
        fun capturedLocation(entity: AddressEntity?): Builder {
            _capturedLocation = entity
            return this
        }

        fun capturedDateTime(_capturedDateTime: Date): Builder {
            this._capturedDateTime = _capturedDateTime
            return this
        }

        fun id(_id: String): Builder {
            this._id = _id
            return this
        }

        fun isArchive(isArchive: Boolean): Builder {
            _isArchive = isArchive
            return this
        }

        fun fileName(_fileName: String): Builder {
            this._fileName = _fileName
            return this
        }

        fun mobileFileName(_mobileFileName: String): Builder {
            this._mobileFileName = _mobileFileName
            return this
        }

        fun authorId(_authorId: String): Builder {
            this._authorId = _authorId
            return this
        }

        fun length(length: Int): Builder {
            _length = length
            return this
        }

        fun mimeType(_mimeType: String): Builder {
            this._mimeType = _mimeType
            return this
        }

        fun tenantId(_tenantId: String): Builder {
            this._tenantId = _tenantId
            return this
        }

        fun originalFileName(_originalFileName: String): Builder {
            this._originalFileName = _originalFileName
            return this
        }

        fun fileSize(fileSize: Long): Builder {
            _fileSize = fileSize
            return this
        }

        /**
         * Arguments are positional and must follow the constructor's order; correlationId is
         * passed as null and the last three constructor parameters keep their defaults.
         */
        fun build(): TaskAttachment {
            return TaskAttachment(_task, _mobileTaskAttachmentId, _capturedLocation,
                                  _capturedDateTime, _id, _isArchive, _fileName, _mobileFileName,
                                  _authorId, _length, _mimeType, _tenantId, _originalFileName,
                                  _fileSize, _uploadedDateTime, _id,
                                  null, objectId)
        }

    }

    // Two unsaved attachments, both with id 0, are equal when both are named "a.jpg", and they are
    // also equal when both names are null. If either id is non-zero only the ids decide, so id 5
    // never equals an unsaved attachment.
    override fun equals(other: Any?): Boolean {
        if (this === other) {
            return true
        }
        if (other == null || javaClass != other.javaClass) {
            return false
        }
        val that = other as TaskAttachment
        val result = mobileTaskAttachmentId == that.mobileTaskAttachmentId
        val sameFile = TextUtils.equals(mobileFileName, that.mobileFileName)

        // Unsaved attachments have no id yet, so compare them by file instead
        return if (mobileTaskAttachmentId == 0 && that.mobileTaskAttachmentId == 0) sameFile else result
    }

    // This stays consistent with equals because attachments that compare equal always share
    // mobileTaskAttachmentId, which means every unsaved attachment hashes to 0.
    override fun hashCode(): Int {
        return mobileTaskAttachmentId
    }

    // Matches against originalFileName only, with case-sensitive comparison, so a null
    // originalFileName never matches.
    fun isSameFileAs(fileName: String): Boolean {
        return fileName == originalFileName
    }
}
