package com.cynovio.holmes.presentation.taskdetail

import com.cynovio.holmes.presentation.taskdetail.model.TaskDetailUpdate

/**
 * Maps a raw integer code to a TaskDetailUpdate through fromInt.
 */
private fun toTaskDetailUpdate(value: Int): TaskDetailUpdate = TaskDetailUpdate.fromInt(value)
