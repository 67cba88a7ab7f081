/*
 * Holds the result of one task screen lookup, which may be null.
 */
package com.cynovio.holmes.domain.usecase.taskscreen

import com.cynovio.holmes.model.repo.TaskScreen

class GetTaskScreenUseCaseResponseValue(val taskScreen: TaskScreen?) {
}
