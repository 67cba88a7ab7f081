/*
 * Wraps the throwable of a failed batch create together with the taskWithErrors strings.
 */
package com.cynovio.holmes.domain.usecase.task

class BatchCreateException (throwable: Throwable, val taskWithErrors: List<String>): Exception(throwable) {}
