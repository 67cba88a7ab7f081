/*
 * Describes one task action: its target status, its label and icon, and behaviour flags. All flags
 * default to false.
 */
package com.cynovio.holmes.model

import com.google.gson.annotations.SerializedName

class Action {
    var nextStatus: String? = null
    var label: String? = null
    var androidIcon: String? = null

    @SerializedName("captureGeolocation")
    var isCaptureGeolocation: Boolean = false

    @SerializedName("mandatoryCheck")
    var isMandatoryCheck: Boolean = false

    @SerializedName("onlineOnly")
    var isOnlineOnly: Boolean = false

    @SerializedName("promptRemark")
    var isPromptRemark: Boolean = false

    @SerializedName("assignToSelf")
    var isAssignToSelf: Boolean = false
    /**
     * These options are nullable and may be absent even when isAssignToSelf is set.
     */
    var assignActionOptions: AssignActionOptions? = null
    var confirmation: String? = null
    var statusFilter: List<String>? = null
    var unassignAgent: Boolean = false
}
