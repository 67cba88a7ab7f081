/*
 * Carries the task ids and action name for UndoActionUseCase.
 */
package com.cynovio.holmes.domain.usecase.task.undo

class UndoActionUseCaseRequest {
    var taskIds: List<Int>? = null
    var action: String? = null
}
