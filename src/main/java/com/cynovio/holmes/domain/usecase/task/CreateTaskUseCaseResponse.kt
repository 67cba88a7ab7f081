/*
 * Carries the task produced by a task creation use case.
 */
package com.cynovio.holmes.domain.usecase.task

import com.cynovio.holmes.model.repo.Task

class CreateTaskUseCaseResponse(val task: Task)
