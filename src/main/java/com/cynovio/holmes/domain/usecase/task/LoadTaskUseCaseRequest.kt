/*
 * Mutable request for loading a task: an optional mobile id and an archived flag that defaults to
 * false.
 */
package com.cynovio.holmes.domain.usecase.task

class LoadTaskUseCaseRequest(var mobileTaskId: Int? = null, var isArchived: Boolean = false)
