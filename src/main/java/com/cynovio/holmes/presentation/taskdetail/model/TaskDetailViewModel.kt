/*
 * Task detail display data assembled through a builder. The setters collect values, and build
 * creates the model only once task number, status, display text and service type are all set. The
 * navigation address, priority and scheduled flag are optional and keep their defaults of null,
 * false and false when unset. All fields of the built object stay publicly mutable except
 * isScheduled, which is fixed at construction.
 */
package com.cynovio.holmes.presentation.taskdetail.model

import com.cynovio.holmes.model.repo.AddressEntity
import com.cynovio.holmes.model.repo.TaskStatus

class TaskDetailViewModel private constructor(navigationAddress: AddressEntity?) {
    var taskNumber: String? = null
    var taskStatus: TaskStatus? = null
    var displayText: String? = null
    var navigationAddress: AddressEntity?
    var isHighPriority: Boolean = false
    var serviceType: String? = null
    var isScheduled: Boolean = false
        /**
         * The setter is private to this class, so outside code cannot change the value passed in
         * through the builder.
         */
        private set

    init {
        this.navigationAddress = navigationAddress
    }

    private constructor(
            taskNumber: String,
            taskStatus: TaskStatus,
            displayText: String,
            navigationAddress: AddressEntity?,
            isHighPriority: Boolean,
            serviceType: String,
            isScheduled: Boolean
    ) : this(navigationAddress) {
        this.taskNumber = taskNumber
        this.taskStatus = taskStatus
        this.displayText = displayText
        this.navigationAddress = navigationAddress
        this.isHighPriority = isHighPriority
        this.serviceType = serviceType
        this.isScheduled = isScheduled
    }

    class Builder {
        private var taskNumber: String? = null
        private var taskStatus: TaskStatus? = null
        /**
         * Unlike the other builder fields, this one is public, so callers can read it or assign it
         * directly without the fluent setter.
         */
        var displayText: String? = null
        private var navigationAddress: AddressEntity? = null
        private var isHighPriority: Boolean = false
        private var serviceType: String? = null
        private var isScheduled: Boolean = false

        fun setTaskNumber(taskNumber: String): Builder {
            this.taskNumber = taskNumber
            return this
        }

        fun setTaskStatus(taskStatus: TaskStatus): Builder {
            this.taskStatus = taskStatus
            return this
        }

        fun withDisplayText(displayText: String): Builder {
            this.displayText = displayText
            return this
        }

        fun setNavigationAddress(navigationAddress: AddressEntity): Builder {
            this.navigationAddress = navigationAddress
            return this
        }

        fun setIsHighPriority(isHighPriority: Boolean): Builder {
            this.isHighPriority = isHighPriority
            return this
        }

        fun setServiceType(serviceType: String): Builder {
            this.serviceType = serviceType
            return this
        }

        fun setIsScheduled(isScheduled: Boolean): Builder {
            this.isScheduled = isScheduled
            return this
        }

        fun build(): TaskDetailViewModel? {
            // Missing required fields yield null instead of an exception, so callers must
            // null-check. For example, a builder given only a task number and status returns null.
            if (taskNumber == null || taskStatus == null || displayText == null || serviceType == null) {
                return null
            }
            // The non-null assertions cannot fail here, because the check above returns early
            // whenever any of these fields is null.
            return TaskDetailViewModel(
                    taskNumber!!,
                    taskStatus!!,
                    displayText!!,
                    navigationAddress,
                    isHighPriority,
                    serviceType!!,
                    isScheduled
            )
        }
    }


}
