/*
 * Holds one captured agent location: the agent, its geolocation tasks, trigger, address and
 * capture time. syncSuccessfully is @Transient, so it is left out of serialization that honours
 * that JVM modifier.
 */
package com.cynovio.holmes.data.model

import com.cynovio.holmes.model.GeolocationTask
import com.cynovio.holmes.model.repo.AddressEntity
import java.util.Date

class AgentGeolocation {
    /**
     * Defaults to 0 rather than null, unlike the other fields.
     */
    var agentGeolocationId: Int = 0

    var agentId: String? = null

    var geolocationTasks: List<GeolocationTask>? = null

    var trigger: Int? = null

    var address: AddressEntity? = null

    var capturedLocationDateTime: Date? = null

    @Transient
    var syncSuccessfully: Boolean? = null
}
