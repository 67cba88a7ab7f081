/*
 * Holds a filter entry's prefix, service-group name and optional service-group id.
 */
package com.cynovio.holmes.presentation.tasklist.domain

class TaskListFiltersViewModel(
    val prefix: String,
    val serviceGroup: String,
    val serviceGroupId: String?
)
