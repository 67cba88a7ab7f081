package com.cynovio.holmes.taskstub.api.model

/**
 * TaskStub API model
 */
class TaskStubApiModel(
        val id: String = "",
        val taskNumber: String = "",
        val objectId: String = "")
