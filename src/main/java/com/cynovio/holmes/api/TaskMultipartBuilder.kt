/*
 * Collects OkHttp multipart parts for a task upload: attachment files, signature images held as
 * bytes, image files, and the task JSON, either plain or gzip-compressed. Each add method appends
 * to one shared part list and returns the builder, so calls can be chained before getParts reads
 * the result. A name set shared by all add calls skips any file whose name was already seen, so
 * the order of calls decides which of two same-named files is sent. The companion function builds
 * a single attachment part without touching this shared state.
 */
package com.cynovio.holmes.api

import android.net.Uri
import android.webkit.MimeTypeMap
import com.cynovio.holmes.commons.extensions.android.getMimeTypeFromExtensionCompat
import com.cynovio.holmes.commons.logs.Logger
import com.cynovio.holmes.commons.util.DeviceManager
import com.cynovio.holmes.model.repo.Photo
import com.cynovio.holmes.model.repo.TaskAttachment
import com.cynovio.holmes.util.NetworkUtil
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.zip.GZIPOutputStream
import okhttp3.Headers
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody

class TaskMultipartBuilder {
    private val deviceTag = DeviceManager::class.java.simpleName
    /**
     * Holds parts in the order they were added, and getParts returns this same list.
     */
    private val partList: MutableList<MultipartBody.Part> = ArrayList()
    /**
     * Shared by every add method, so a name taken by an image blocks a later attachment or
     * signature with that name, and the reverse.
     */
    private val fileNames: MutableSet<String> = HashSet()

    fun getParts(): List<MultipartBody.Part> {
        return partList
    }

    fun addAttachments(taskAttachments: List<TaskAttachment>): TaskMultipartBuilder {
        for (attachment in taskAttachments) {
            if (attachment.mobileFileName == null) {
                continue
            }
            // mobileFileName is parsed as a URI, and only its path is used to locate the file on
            // disk.
            val file = File(Uri.parse(attachment.mobileFileName)?.path)
            val fileName = attachment.fileName
            val mimeType = attachment.mimeType
            if (fileName.isNullOrBlank() || mimeType.isNullOrBlank()) {
                Logger.e(deviceTag, "Skipped attachment with empty filename or mime type")
                continue
            }
            if (fileNames.contains(fileName)) {
                Logger.w(deviceTag, "Duplicate file found skipped adding it to request. $fileName")
                continue
            }
            // The name is recorded before the type and existence checks, so an attachment skipped
            // below still blocks a later entry with the same name.
            fileNames.add(fileName)
            // The body's media type comes from this lookup on fileName. The stored mimeType is
            // only checked for blankness and appears in the log.
            val type = MimeTypeMap.getSingleton().getMimeTypeFromExtensionCompat(attachment.fileName)
            if (type.isNullOrBlank()) {
                Logger.e(deviceTag, "Skipped attachment with unrecognised mime type ${attachment.mimeType}")
                continue
            }
            if (!file.exists()) {
                Logger.e(deviceTag, "Skipped attachment that no longer exists $fileName ")
                continue
            }
            val body: RequestBody = RequestBody.create(MediaType.parse(type), file)
            val bodyPart: MultipartBody.Part = MultipartBody.Part.createFormData("attachment", attachment.fileName, body)
            partList.add(bodyPart)
        }
        return this
    }

    fun addEsignatures(esigPhotos: List<Photo>): TaskMultipartBuilder {
        for (signaturePhoto in esigPhotos) {
            if (signaturePhoto.imageBytes == null) {
                Logger.e(deviceTag, "Skipped empty signature")
                continue
            }
            val fileName = signaturePhoto.fileName
            if (fileNames.contains(fileName)) {
                Logger.w(deviceTag, "Duplicate file found. Skipped adding it to request. $fileName")
                continue
            }
            // A null name is never stored, so several signatures without names all pass the
            // duplicate check and are each sent as "image" parts.
            if (fileName != null) {
                fileNames.add(fileName)
            }
            val body: RequestBody = RequestBody.create(MediaType.parse(NetworkUtil.MEDIA_TYPE_JPEG), signaturePhoto.imageBytes!!)
            val bodyPart: MultipartBody.Part = MultipartBody.Part.createFormData("image", fileName, body)
            partList.add(bodyPart)
        }
        return this
    }

    fun addImages(imageFileList: List<File>): TaskMultipartBuilder {
        for (imageFile in imageFileList) {
            // Duplicates are matched on the bare file name, so two files with the same name in
            // different folders send only the first one. Unlike addAttachments, this method does
            // not check that the file exists.
            if (fileNames.contains(imageFile.name)) {
                Logger.w(deviceTag, "Duplicate file found. Skipped adding it to reuest. ${imageFile.name}")
                continue
            }
            fileNames.add(imageFile.name)
            val body: RequestBody = RequestBody.create(MediaType.parse(NetworkUtil.MEDIA_TYPE_JPEG), imageFile)
            val bodyPart: MultipartBody.Part = MultipartBody.Part.createFormData("image", imageFile.name, body)
            partList.add(bodyPart)
        }
        return this
    }

    /**
     * Both branches add a part named task-action-update. zipped selects the gzip form.
     */
    fun addJsonTask(json: String, zipped: Boolean = false): TaskMultipartBuilder {
        if (zipped) {
            addJsonTaskGzip(json)
        } else {
            // This call resolves to the private one-argument overload rather than to this
            // function, because Kotlin prefers the candidate that needs no default parameter.
            addJsonTask(json)
        }
        return this
    }

    private fun addJsonTaskGzip(jsonTask: String): TaskMultipartBuilder {
        val bytes = (jsonTask.toByteArray(charset = Charsets.UTF_8))
        val byteArrayOutputStream = ByteArrayOutputStream()
        val gzipOutputStream = GZIPOutputStream(byteArrayOutputStream)
        gzipOutputStream.write(bytes)
        // Closing writes the gzip trailer into the byte stream, so it must happen before
        // toByteArray.
        gzipOutputStream.close()
        val body: RequestBody = RequestBody.create(NetworkUtil.MEDIA_TYPE_JSON, byteArrayOutputStream.toByteArray())
        // Part.create with explicit headers lets this part carry Content-Encoding: gzip while
        // keeping the same form-data name as the plain variant.
        val headers = Headers.of("Content-Disposition", "form-data; name=\"task-action-update\"",
                "Content-Encoding", "gzip")
        val bodyPart: MultipartBody.Part = MultipartBody.Part.create(headers, body)
        partList.add(bodyPart)
        return this
    }

    private fun addJsonTask(jsonTask: String): TaskMultipartBuilder {
        val body: RequestBody = RequestBody.create(NetworkUtil.MEDIA_TYPE_JSON, jsonTask)
        val bodyPart: MultipartBody.Part = MultipartBody.Part.createFormData("task-action-update", null, body)
        partList.add(bodyPart)
        return this
    }

    companion object {
        private val TAG = TaskMultipartBuilder::class.java.simpleName

        /**
         * Returns null for a photo without bytes, a missing mobileFileName, or an unrecognised
         * extension. A photo takes priority and is sent as "image", named by mobileFileName. No
         * duplicate-name tracking applies here.
         */
        fun getAttachment(taskAttachment: TaskAttachment): MultipartBody.Part? {
            // Esignature
            val photo = taskAttachment.photo
            if (photo != null) {
                if (photo.imageBytes == null) {
                    Logger.e(TAG, "Skipped empty signature")
                    return null
                }
                val body: RequestBody = RequestBody.create(MediaType.parse(NetworkUtil.MEDIA_TYPE_JPEG), photo.imageBytes)
                return MultipartBody.Part.createFormData("image", taskAttachment.mobileFileName, body)
            } else {
                if (taskAttachment.mobileFileName == null) {
                    return null
                }
                val uri = Uri.parse(taskAttachment.mobileFileName)
                val file = File(uri.path)
                val fileName = taskAttachment.fileName
                val mimeType = taskAttachment.mimeType
                if (fileName.isNullOrBlank() || mimeType.isNullOrBlank()) {
                    Logger.e(TAG, "Skipped attachment with empty filename or mime type")
                }
                val type = MimeTypeMap.getSingleton().getMimeTypeFromExtensionCompat(taskAttachment.fileName)
                if (type.isNullOrBlank()) {
                    Logger.e(TAG, "Skipped attachment with unrecognised mime type ${taskAttachment.mimeType}")
                    return null
                }

                // Unlike addAttachments, the file's existence is not checked before the body is
                // built.
                val body: RequestBody = RequestBody.create(MediaType.parse(type), file)
                return MultipartBody.Part.createFormData("attachment", taskAttachment.fileName, body)
            }
        }
    }
}
