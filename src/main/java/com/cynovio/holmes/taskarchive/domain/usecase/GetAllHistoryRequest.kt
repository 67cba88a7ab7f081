/*
 * Carries only the TaskListSortField used to order history results.
 */
package com.cynovio.holmes.taskarchive.domain.usecase

import com.cynovio.holmes.model.TaskListSortField

class GetAllHistoryRequest(
    val sortField: TaskListSortField
)
