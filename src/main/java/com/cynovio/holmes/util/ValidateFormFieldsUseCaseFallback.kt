/*
 * A use case returned by InjectionCore.provideValidateFormFieldsUseCase when there is no task
 * source. Running it reports failure instead of a validation result.
 */
package com.cynovio.holmes.util

import com.cynovio.holmes.commons.usecase.UseCase
import com.cynovio.holmes.commons.usecase.UseCaseRequest
import com.cynovio.holmes.commons.usecase.UseCaseResponse
import com.cynovio.holmes.domain.usecase.form.ValidateFormFieldsUseCase
import com.cynovio.holmes.model.TaskValidationResult

class ValidateFormFieldsUseCaseFallback : UseCase<UseCaseRequest<ValidateFormFieldsUseCase.Request>, UseCaseResponse<TaskValidationResult>>() {
    /**
     * Nothing is reported without a callback.
     */
    override fun executeUseCase(requestValues: UseCaseRequest<ValidateFormFieldsUseCase.Request>) {
        useCaseCallback?.onFailure(Exception("ValidateFormFieldsUseCase creation failed, taskDataSource is null"))
    }
}
