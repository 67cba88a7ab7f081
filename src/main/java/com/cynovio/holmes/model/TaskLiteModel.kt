/*
 * Task identifier, status and two dates, all as nullable strings.
 */
package com.cynovio.holmes.model

class TaskLiteModel {
    var id: String? = null
    var taskStatus: String? = null
    var startDate: String? = null
    var lastModifiedDate: String? = null
}
