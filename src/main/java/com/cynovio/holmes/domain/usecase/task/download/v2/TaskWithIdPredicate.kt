/*
 * True only for a non-null, non-empty task id; a null id gives false.
 */
package com.cynovio.holmes.domain.usecase.task.download.v2

import com.cynovio.holmes.model.repo.Task

object TaskWithIdPredicate : (Task) -> Boolean {

    override fun invoke(input: Task): Boolean {
        return input.id?.isNotEmpty()?: false
    }
}
