/*
 * Models one row of the task list and gives two ways to order rows by sortDate. Rows are built
 * through Builder, whose build returns null rather than throwing when a required text field is
 * missing. The two comparators share one rule: SortDateAscendingComparator puts items with no
 * sortDate first, and the descending comparator reuses it with its arguments swapped.
 */
package com.cynovio.holmes.presentation.tasklist.domain

import java.util.Comparator
import java.util.Date

class TaskListItemViewModel(
    val serviceGroup: String,
    val serviceGroupBackgroundColor: String?,
    val mobileTaskId: Int,
    val taskStatus: String,
    val displayText: String,
    val sortDate: Date?,
    val taskNumber: String,
    val isStub: Boolean,
    var isValid: Boolean,
    @get:JvmName("hasAttachment")
    val hasAttachment: Boolean,
    val priority: Int,
    val taskNumberPrefix: String,
    val dispatchDate: Date?,
    val isPendingSubmit: Boolean,
    @get:JvmName("hasDispatchAddress")
    val hasDispatchAddress: Boolean
) {

    /**
     * Each setter stores its value and returns the same Builder, so calls chain. Fields left unset
     * fall back to null, 0 or false.
     */
    class Builder {
        private var serviceGroup: String? = null
        private var serviceGroupBackgroundColor: String? = null
        private var taskId: String? = null
        private var mobileTaskId: Int = 0
        private var taskStatus: String? = null
        private var displayText: String? = null
        private var sortDate: Date? = null
        private var taskNumber: String? = null
        private var isValid: Boolean = false
        private var isStub: Boolean = false
        private var hasAttachment: Boolean = false
        private var priority: Int = 0
        private var taskNumberPrefix: String? = null
        private var dispatchDate: Date? = null
        private var hasDispatchAddress: Boolean = false
        private var pendingSubmit: Boolean = false
        fun setServiceGroup(serviceGroup: String): Builder {
            this.serviceGroup = serviceGroup
            return this
        }

        fun setServiceGroupBackgroundColor(serviceGroupBackgroundColor: String?): Builder {
            this.serviceGroupBackgroundColor = serviceGroupBackgroundColor
            return this
        }

        fun setTaskId(taskId: String): Builder {
            this.taskId = taskId
            return this
        }

        fun setMobileTaskId(mobileTaskId: Int): Builder {
            this.mobileTaskId = mobileTaskId
            return this
        }

        fun setTaskStatus(taskStatus: String): Builder {
            this.taskStatus = taskStatus
            return this
        }

        fun setDisplayText(displayText: String): Builder {
            this.displayText = displayText
            return this
        }

        fun setSortDate(sortDate: Date?): Builder {
            this.sortDate = sortDate
            return this
        }

        fun setTaskNumber(taskNumber: String): Builder {
            this.taskNumber = taskNumber
            return this
        }

        fun setIsValid(valid: Boolean): Builder {
            isValid = valid
            return this
        }

        fun setIsStub(stub: Boolean): Builder {
            isStub = stub
            return this
        }

        fun setHasAttachment(hasAttachment: Boolean): Builder {
            this.hasAttachment = hasAttachment
            return this
        }

        fun setPriority(priority: Int): Builder {
            this.priority = priority
            return this
        }

        fun setTaskNumberPrefix(taskNumberPrefix: String): Builder {
            this.taskNumberPrefix = taskNumberPrefix
            return this
        }

        fun setDispatchDate(dispatchDate: Date?): Builder {
            this.dispatchDate = dispatchDate
            return this
        }

        fun setHasDispatchAddress(hasDispatchAddress: Boolean): Builder {
            this.hasDispatchAddress = hasDispatchAddress
            return this
        }

        fun setIsPendingSubmit(pendingSubmit: Boolean): Builder {
            this.pendingSubmit = pendingSubmit
            return this
        }

        /**
         * Builds only when all five required strings are set: serviceGroup, taskStatus,
         * displayText, taskNumber and taskNumberPrefix. Any other field may be left unset. For
         * example, a builder with everything set except setTaskNumberPrefix yields null, and the
         * caller must handle that null.
         */
        fun build(): TaskListItemViewModel? {
            if (serviceGroup != null && taskStatus != null && displayText != null && taskNumber != null &&
                taskNumberPrefix != null
            ) {
                // The fields are mutable vars, so Kotlin cannot smart-cast them; the !! operators
                // cannot throw here only because the condition above checked the same fields.
                return TaskListItemViewModel(serviceGroup!!,
                    serviceGroupBackgroundColor,
                    mobileTaskId,
                    taskStatus!!,
                    displayText!!,
                    sortDate,
                    taskNumber!!,
                    isStub,
                    isValid,
                    hasAttachment,
                    priority,
                    taskNumberPrefix!!,
                    dispatchDate,
                    pendingSubmit,
                    hasDispatchAddress)
            }
            return null
        }
    }

    class SortDateAscendingComparator : Comparator<TaskListItemViewModel> {
        override fun compare(o1: TaskListItemViewModel?, o2: TaskListItemViewModel?): Int {

            // A null item is read through ?. and so is treated the same as an item whose sortDate
            // is null.
            val date1: Date? = o1?.sortDate
            val date2: Date? = o2?.sortDate

            if (date1 == null && date2 == null) {
                return 0
            }
            // Null dates sort first: with date1 null and date2 set, the result is -1, so the
            // undated item comes before the dated one.
            if (date1 == null) {
                return -1
            }
            return if (date2 == null) {
                1
            } else date1.compareTo(date2)

        }

    }

    /**
     * Swaps the arguments into the ascending comparator, so later dates come first and undated
     * items move to the end. For example, items dated 2 and 5 with one undated sort as 5, 2, then
     * the undated one.
     */
    class SortDateDescendingComparator : Comparator<TaskListItemViewModel> {
        override fun compare(
            taskListItemViewModel1: TaskListItemViewModel,
            taskListItemViewModel2: TaskListItemViewModel
        ): Int {
            return SortDateAscendingComparator().compare(taskListItemViewModel2, taskListItemViewModel1)
        }
    }


}
