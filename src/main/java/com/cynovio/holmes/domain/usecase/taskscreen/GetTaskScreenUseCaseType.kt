package com.cynovio.holmes.domain.usecase.taskscreen

import com.cynovio.holmes.commons.usecase.UseCase
import com.cynovio.holmes.commons.usecase.UseCaseRequest
import com.cynovio.holmes.commons.usecase.UseCaseResponse

/**
 * Specific Use case type class for GetTaskScreen use case
 */

abstract class GetTaskScreenUseCaseType : UseCase<UseCaseRequest<GetTaskScreenUseCaseRequestValue>,
        UseCaseResponse<GetTaskScreenUseCaseResponseValue>>()
