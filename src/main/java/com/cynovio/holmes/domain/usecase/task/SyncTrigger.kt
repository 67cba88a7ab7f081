package com.cynovio.holmes.domain.usecase.task

/**
 * Names what caused a task sync, each with an integer code and a display label.
 * SaveTaskDeltaLoadCallback checks only TaskDeleted, which marks an update as a removal.
 */
enum class SyncTrigger(val intValue: Int, val stringValue: String) {
    PhotoAttached(0, "Attach Photo "),
    PhotoDeleted(1, "Delete Photo"),
    SignatureAttached(2, "Attach Signature"),
    SignatureDeleted(3, "Delete Signature"),
    Idle(4, "Idle sync"),
    Draft(5, "Task Created"),
    FormAdded(6, "Add Form"),
    FormDeleted(7, "Delete Form"),
    TaskDeleted(8, "Delete Task");
}
