/*
 * Sorts task screens by ascending sequence: sequences 3 and 5 give -2.
 */
package com.cynovio.holmes.presentation

import com.cynovio.holmes.model.repo.TaskScreen
import java.util.Comparator

class TaskScreenComparator : Comparator<TaskScreen> {
    override fun compare(o1: TaskScreen, o2: TaskScreen): Int {
        return o1.sequence.minus(o2.sequence)
    }
}
