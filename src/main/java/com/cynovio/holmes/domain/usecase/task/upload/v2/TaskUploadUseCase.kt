package com.cynovio.holmes.domain.usecase.task.upload.v2

/**
 * Tag used to label the duration of an upload task request.
 */
const val TAG_UPLOAD_TASK_REQUEST_DURATION = "UploadTaskRequest"
