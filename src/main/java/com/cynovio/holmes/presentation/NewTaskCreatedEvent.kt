package com.cynovio.holmes.presentation

import com.cynovio.holmes.model.repo.Task

/**
 * Posted when the user has created a task.
 */
class NewTaskCreatedEvent(val task: Task)
