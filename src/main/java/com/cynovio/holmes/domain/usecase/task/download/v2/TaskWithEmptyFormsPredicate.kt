/*
 * True when a task's forms are null or empty; usable as a filter predicate.
 */
package com.cynovio.holmes.domain.usecase.task.download.v2

import com.cynovio.holmes.model.repo.Task

object TaskWithEmptyFormsPredicate : (Task) -> Boolean {

    override fun invoke(input: Task): Boolean {
        return input.forms.isNullOrEmpty()
    }
}
