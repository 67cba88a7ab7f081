/*
 * Persists named task-list display settings, a filter string with a sort type and sort field, in
 * the ORMLite table taskListDisplayConfig.
 */
package com.cynovio.holmes.model.repo

import com.cynovio.holmes.model.TaskListSortField
import com.cynovio.holmes.model.TaskListSortType
import com.j256.ormlite.field.DatabaseField
import com.j256.ormlite.table.DatabaseTable
import java.util.UUID

/**
 * Each new instance gets a random UUID as its key. The name column has a unique index, so two
 * configs cannot share a name, and both sort settings start at their enum's default.
 */
@DatabaseTable(tableName = "taskListDisplayConfig")
class TaskListDisplayConfig(@DatabaseField(id = true) var id: String = UUID.randomUUID().toString(),
                            @DatabaseField(index = true, indexName = "taskListDisplay_name_idx", unique = true) var name: String? = null,
                            @DatabaseField var filter: String? = null,
                            @DatabaseField var sortType: TaskListSortType = TaskListSortType.default,
                            @DatabaseField var sortField: TaskListSortField = TaskListSortField.default
)
