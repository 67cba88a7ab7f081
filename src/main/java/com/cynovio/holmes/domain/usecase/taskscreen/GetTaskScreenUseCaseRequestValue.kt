package com.cynovio.holmes.domain.usecase.taskscreen

/**
 * Data passed to a request.
 */
class GetTaskScreenUseCaseRequestValue(val taskScreenId: String) {}
