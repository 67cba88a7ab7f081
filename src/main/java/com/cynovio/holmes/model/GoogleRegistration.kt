/*
 * Registration record that pairs a device registration id with an optional agent id. The device
 * type is always 1.
 */
package com.cynovio.holmes.model

class GoogleRegistration {
    private val DEVICE_TYPE_ANDROID = 1
    private val deviceType = DEVICE_TYPE_ANDROID
    private var registrationId: String? = null
    /**
     * Transient, so serializers that skip transient fields, as Gson does by default, leave agentId
     * out.
     */
    @Transient
    var agentId: String? = null


    constructor(registrationId: String) {
        this.registrationId = registrationId
    }

    constructor(registrationId: String, agentId: String) {
        this.registrationId = registrationId
        this.agentId = agentId
    }

    /**
     * Shows only registrationId. The agent id is never printed.
     */
    override fun toString(): String {
        return "GoogleRegistration{" +
                "registrationId='" + registrationId + '\''.toString() +
                '}'.toString()
    }

}
