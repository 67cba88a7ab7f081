/*
 * Mutable holder for a task's status, service type and number.
 */
package com.cynovio.holmes.model

class GeolocationTask {
    var taskStatus: String? = null
    var taskServiceType: String? = null
    var taskNumber: String? = null
}
