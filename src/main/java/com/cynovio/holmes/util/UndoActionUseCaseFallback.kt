/*
 * A use case returned by InjectionCore.provideUndoActionUseCase when neither the delta sync undo
 * nor the legacy undo has its sources.
 */
package com.cynovio.holmes.util

import com.cynovio.holmes.commons.usecase.UseCase
import com.cynovio.holmes.commons.usecase.UseCaseRequest
import com.cynovio.holmes.commons.usecase.UseCaseResponse
import com.cynovio.holmes.domain.usecase.task.undo.UndoActionUseCaseRequest

/**
 * A [UseCase] that is used when the task undo use case creation failed.
 */
class UndoActionUseCaseFallback : UseCase<UseCaseRequest<UndoActionUseCaseRequest>, UseCaseResponse<Void>>() {
    /**
     * Reports failure only when a callback is set.
     */
    override fun executeUseCase(requestValues: UseCaseRequest<UndoActionUseCaseRequest>) {
        useCaseCallback?.onFailure(Exception("UndoActionUseCase creation failed, one of the dependencies is missing"))
    }
}
