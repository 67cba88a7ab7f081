/*
 * Converts a TaskStubApiModel into the domain TaskStub by copying id, task number and object id
 * unchanged; JvmName sets the class name Java callers use.
 */
@file:JvmName("TaskStubApiModelKt")

package com.cynovio.holmes.taskstub.api.model

import com.cynovio.holmes.taskstub.domain.model.TaskStub

///////////////////////////////////////////////////////////////////////////
// TaskStubApiModel extension methods
///////////////////////////////////////////////////////////////////////////
/**
 * Task stub type converter
 *
 * @receiver TaskStubApiModel
 */
fun TaskStubApiModel.toTaskStub(): TaskStub {
    return TaskStub(this.id, this.taskNumber,this.objectId)
}
