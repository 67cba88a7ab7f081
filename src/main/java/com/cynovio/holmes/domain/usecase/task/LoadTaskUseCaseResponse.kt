/*
 * Response that wraps the single Task produced by a task load.
 */
package com.cynovio.holmes.domain.usecase.task

import com.cynovio.holmes.model.repo.Task

class LoadTaskUseCaseResponse(val task: Task)
