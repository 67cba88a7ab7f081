package com.cynovio.holmes.taskstub.domain.model

/**
 * Task stub
 */
class TaskStub constructor(
        val id: String,
        val taskNumber: String,
        val objectId: String?)
