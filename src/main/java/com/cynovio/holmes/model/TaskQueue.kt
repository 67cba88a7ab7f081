/*
 * Queue display data: label, icon, color and expression strings, all nullable.
 */
package com.cynovio.holmes.model

class TaskQueue {
    var label: String? = null
    var icon: String? = null
    var color: String? = null
    var androidExpression: String? = null
}
