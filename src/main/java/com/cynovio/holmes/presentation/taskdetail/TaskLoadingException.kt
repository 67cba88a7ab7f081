/*
 * A plain exception subclass whose constructor requires a message string.
 */
package com.cynovio.holmes.presentation.taskdetail

class TaskLoadingException(msg: String) : Exception()
