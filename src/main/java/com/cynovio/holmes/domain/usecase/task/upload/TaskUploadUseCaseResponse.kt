package com.cynovio.holmes.domain.usecase.task.upload

import com.cynovio.holmes.api.model.UpdateTaskModel
import com.cynovio.holmes.model.repo.TaskActionUpdateDetail

/** This is the response which is returned by a task upload. */
class TaskUploadUseCaseResponse(
    /**
     * This is an indicator if any of the task that was downloaded has a change
     * in their taskstatus.
     *
     * @see [Task.TaskStatus] for the possible status types.
     */
    val statusChange: Boolean? = java.lang.Boolean.FALSE
) {
    /** A field to hold list of [TaskActionUpdateDetail] that failed to upload. */
    private val _failedTaskActionUpdates: MutableList<TaskActionUpdateDetail> = ArrayList()

    /** A field to hold list of [TaskActionUpdateDetail] that were forbidden from updating. */
    private val _forbiddenTaskActionUpdates: MutableList<TaskActionUpdateDetail> = ArrayList()

    /** A field to hold list of [TaskActionUpdateDetail] that has yet to be archived. */
    private val _taskActionUpdatesForArchiving: MutableList<TaskActionUpdateDetail> = ArrayList()

    /** A field to hold list of [TaskActionUpdateDetail] that has yet to be purged. */
    private val _taskActionUpdateDetailsForPurging: MutableList<TaskActionUpdateDetail> = ArrayList()

    /** A field to hold list of [UpdateTaskModel] that has yet to be archived. */
    private val _updateTaskModelForArchiving: MutableList<UpdateTaskModel> = ArrayList()

    /** A field to hold list of [UpdateTaskModel] that has yet to be purged. */
    private val _updateTaskModelForPurging: MutableList<UpdateTaskModel> = ArrayList()

    /** A field to hold list of unassigned [TaskActionUpdateDetail]. */
    private val _taskActionUpdateDetailsUnassignedTasks: MutableList<TaskActionUpdateDetail> = ArrayList()

    /** A field to hold list of [UpdateTaskModel] for unassigned tasks. */
    private val _updateTaskModelsUnassignedTasks: MutableList<UpdateTaskModel> = ArrayList()
    /** A field to determine if there are more task updates for the current sync. */
    var hasMoreUpdates: Boolean = false

    /**
     * Adds an item in [_taskActionUpdateDetailsForPurging].
     *
     * @param updateDetail The [TaskActionUpdateDetail] to add.
     */
    fun addActionUpdateDetailsForPurging(updateDetail: TaskActionUpdateDetail) {
        // Entries are appended with no duplicate check, so adding the same detail twice lists it
        // twice.
        this._taskActionUpdateDetailsForPurging.add(updateDetail)
    }

    /**
     * Adds a new failed [TaskActionUpdateDetail] in [_failedTaskActionUpdates].
     *
     * @param updateDetail The failed task.
     */
    fun addFailedTask(updateDetail: TaskActionUpdateDetail) {
        // Failed, forbidden, archiving, purging and unassigned entries go to separate lists, so
        // one detail may appear in several of them if a caller adds it to each.
        _failedTaskActionUpdates.add(updateDetail)
    }

    /**
     * Adds an item in the [_forbiddenTaskActionUpdates].
     *
     * @param updateDetail The new item to be added.
     */
    fun addForbiddenTaskActionUpdates(updateDetail: TaskActionUpdateDetail) {
        _forbiddenTaskActionUpdates.add(updateDetail)
    }

    /**
     * Adds a new [TaskActionUpdateDetail] in [_taskActionUpdatesForArchiving].
     *
     * @param updateDetail The new task action update detail.
     */
    fun addTaskActionUpdatesForArchiving(updateDetail: TaskActionUpdateDetail) {
        _taskActionUpdatesForArchiving.add(updateDetail)
    }

    /**
     * Adds unassigned [TaskActionUpdateDetail] in [_taskActionUpdateDetailsUnassignedTasks].
     *
     * @param updateDetail the unassigned task action update detail.
     */
    fun addUnAssignedTask(updateDetail: TaskActionUpdateDetail) {
        // Has the same name as the overload taking an UpdateTaskModel, and the argument type
        // decides which list receives the item.
        _taskActionUpdateDetailsUnassignedTasks.add(updateDetail)
    }

    /**
     * Adds a new [UpdateTaskModel] in [_updateTaskModelForArchiving].
     *
     * @param updateTaskModel The new update task model for archiving.
     */
    fun addUpdateTaskModelForArchiving(updateTaskModel: UpdateTaskModel) {
        _updateTaskModelForArchiving.add(updateTaskModel)
    }

    /**
     * Adds a new [UpdateTaskModel] in [_updateTaskModelForPurging].
     *
     * @param updateTaskModel The new update task model for purging.
     */
    fun addUpdateTaskModelForPurging(updateTaskModel: UpdateTaskModel) {
        _updateTaskModelForPurging.add(updateTaskModel)
    }

    /**
     * Adds unassigned [UpdateTaskModel] in [_updateTaskModelsUnassignedTasks].
     *
     * @param updateTaskModel The new unassigned task.
     */
    fun addUnAssignedTask(updateTaskModel: UpdateTaskModel) {
        _updateTaskModelsUnassignedTasks.add(updateTaskModel)
    }
    /** @return [_forbiddenTaskActionUpdates]  */
    val forbiddenTaskActionUpdates: List<TaskActionUpdateDetail>
        get() {
        // Returns the backing list itself rather than a copy, so later adds show through to a
        // caller that still holds it.
        return _forbiddenTaskActionUpdates
    }

    /** @return [_failedTaskActionUpdates]  */
    val failedTaskActionUpdates: List<TaskActionUpdateDetail>
        get() {
        return _failedTaskActionUpdates
    }

    /** @return [_taskActionUpdateDetailsForPurging]  */
    val taskActionUpdateDetailsForPurging: List<TaskActionUpdateDetail>
        get() {
        return _taskActionUpdateDetailsForPurging
    }

    /** Getter for [_taskActionUpdateDetailsUnassignedTasks].  */
    val taskActionUpdateDetailsUnassignedTasks: List<TaskActionUpdateDetail>
        get() {
        return _taskActionUpdateDetailsUnassignedTasks
    }

    /** Getter for [_taskActionUpdatesForArchiving].  */
    val taskActionUpdatesForArchiving: List<TaskActionUpdateDetail>
        get() {
        return _taskActionUpdatesForArchiving
    }

    /** @return [_updateTaskModelForArchiving]  */
    val updateTaskModelForArchiving: List<UpdateTaskModel>
        get() {
        // Every getter returns a read-only view of a mutable list, and casting it back to
        // MutableList would bypass the add methods.
        return _updateTaskModelForArchiving
    }

    /** @return [_updateTaskModelForPurging]  */
    val updateTaskModelForPurging: List<UpdateTaskModel>
        get() {
        return _updateTaskModelForPurging
    }

    /** Getter for [_updateTaskModelsUnassignedTasks].  */
    val updateTaskModelsUnassignedTasks: List<UpdateTaskModel>
        get() {
        return _updateTaskModelsUnassignedTasks
    }
}
