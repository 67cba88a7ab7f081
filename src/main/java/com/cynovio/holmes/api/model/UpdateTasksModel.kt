/*
 * Wraps a list of task updates under a single tasks property.
 */
package com.cynovio.holmes.api.model

class UpdateTasksModel(val tasks: List<UpdateTaskModel>)
