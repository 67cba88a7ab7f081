/*
 * Holds the task screen and service type id strings for creating a task.
 */
package com.cynovio.holmes.domain.usecase.task

class CreateTaskUseCaseRequest(
        var taskScreen: String,
        var serviceTypeId: String
)
