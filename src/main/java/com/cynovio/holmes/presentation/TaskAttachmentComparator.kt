/*
 * Orders task attachments by captured date, newest first.
 */
package com.cynovio.holmes.presentation

import com.cynovio.holmes.model.repo.TaskAttachment
import java.util.Comparator

class TaskAttachmentComparator : Comparator<TaskAttachment> {

    // Sorts by captured date, newest first
    override fun compare(lhs: TaskAttachment?, rhs: TaskAttachment?): Int {
        val lhsDate = lhs?.capturedDateTime
        val rhsDate = rhs?.capturedDateTime
        // rhs and its captured date must be non-null, or the !! throws.
        return rhsDate!!.compareTo(lhsDate)
    }
}
