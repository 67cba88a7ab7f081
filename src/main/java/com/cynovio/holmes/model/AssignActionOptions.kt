/*
 * Holds nullable assignment settings, with the assignment type kept as a plain Int.
 */
package com.cynovio.holmes.model

class AssignActionOptions {
    var assignActionType: Int? = null
    var userGroupDesignation: String? = null
    var fallbackStatus: String? = null
}
