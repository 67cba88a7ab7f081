/*
 * Turns stored agent locations into device events through a chain of asynchronous callbacks, where
 * each step starts only in the success callback of the step before it. GPS-triggered locations are
 * deleted first. The remaining locations are then loaded, mapped into device events and saved, and
 * only after that are they deleted from the location store. Any failure along the chain is passed
 * to useCaseCallback and stops the steps after it. An empty load ends in success with nothing
 * saved.
 */
package com.cynovio.holmes.domain.usecase.deviceevent

import com.cynovio.holmes.commons.data.source.LoadDataCallback
import com.cynovio.holmes.commons.logs.Logger
import com.cynovio.holmes.commons.usecase.UseCaseNoPayload
import com.cynovio.holmes.commons.usecase.UseCaseRequest
import com.cynovio.holmes.commons.usecase.UseCaseResponse
import com.cynovio.holmes.data.model.AgentGeolocation
import com.cynovio.holmes.data.source.DeviceEventDataSource
import com.cynovio.holmes.data.source.UsersDataSource
import com.cynovio.holmes.data.source.local.entity.AgentGeolocationEntity
import com.cynovio.holmes.data.source.local.entity.DeviceEvent
import com.cynovio.holmes.model.EventStatus

import java.util.UUID

class ConvertAgentGeolocationToDeviceEventUseCase(
    private val usersDataSource: UsersDataSource,
    private val deviceEventDataSource: DeviceEventDataSource
) : UseCaseNoPayload<UseCaseRequest<Void>, UseCaseResponse<Void>>() {

    companion object {
        private val TAG = ConvertAgentGeolocationToDeviceEventUseCase::class.java.simpleName
    }

    // Drops GPS-triggered locations, converts the remaining stored locations into device events,
    // saves them and then deletes the converted locations.
    override fun executeUseCase() {
        // The list returned by this delete is not used. The step only has to finish before
        // loading, so the GPS-triggered rows are already gone and never get converted.
        usersDataSource.deleteUserLocationTriggeredByGps(object : LoadDataCallback<List<AgentGeolocationEntity>> {
            override fun onFailure(e: Exception) {
                useCaseCallback?.onFailure(e)
            }

            override fun onSuccess(dataToLoad: List<AgentGeolocationEntity>?) {
                usersDataSource.loadAllUserLocation(object : LoadDataCallback<List<AgentGeolocation>> {
                    override fun onFailure(e: Exception) {
                        useCaseCallback?.onFailure(e)
                    }

                    override fun onSuccess(agentGeolocationList: List<AgentGeolocation>?) {
                        // A null or empty list counts as nothing to convert, so the save and
                        // delete steps are skipped.
                        if (agentGeolocationList.isNullOrEmpty()) {
                            useCaseCallback?.onSuccess()
                            return
                        }

                        val deviceEvents = mapGeolocationToDeviceEvent(agentGeolocationList)
                        deviceEventDataSource.saveDeviceEvent(deviceEvents, object : LoadDataCallback<Void> {
                            override fun onFailure(e: Exception) {
                                useCaseCallback?.onFailure(e)
                            }

                            override fun onSuccess(dataToLoad: Void?) {
                                // Deleting only after the save succeeds means a failed save leaves
                                // the locations stored. The list deleted is the same one that was
                                // loaded, not the result of a fresh query.
                                usersDataSource.deleteUserLocation(agentGeolocationList, object : LoadDataCallback<List<AgentGeolocation>> {
                                    override fun onFailure(e: Exception) {
                                        // A failed delete is logged and reported to the caller
                                        // through onFailure.
                                        Logger.e(TAG, "Error encountered when deleting agent geolocation.")
                                        useCaseCallback?.onFailure(e)
                                    }

                                    override fun onSuccess(dataToLoad: List<AgentGeolocation>?) {
                                        useCaseCallback?.onSuccess()
                                    }

                                })
                            }
                        })

                    }

                })
            }
        })
    }

    /**
     * Copies the trigger (looked up through EventStatus.findByValue), the capture time and the
     * address coordinates. A null address leaves longitude and latitude null.
     */
    private fun createDeviceEvent(agentGeolocation: AgentGeolocation): DeviceEvent {
        val deviceEvent = DeviceEvent().also {
            it.isConvertedAgentGeolocation = true
            it.eventName = EventStatus.findByValue(agentGeolocation.trigger)
            it.timeStamp = agentGeolocation.capturedLocationDateTime
            it.longitude = agentGeolocation.address?.longitude
            it.latitude = agentGeolocation.address?.latitude
        }

        return deviceEvent
    }

    /**
     * A location with no tasks yields one event, and a location with N tasks yields N events that
     * share its location data. For example, two locations, one without tasks and one with three,
     * give four events.
     */
    private fun mapGeolocationToDeviceEvent(geoLocations: List<AgentGeolocation>): List<DeviceEvent> {
        val deviceEvents = arrayListOf<DeviceEvent>()
        for (geoLocation in geoLocations) {
            if (geoLocation?.geolocationTasks.isNullOrEmpty()) {
                deviceEvents.add(createDeviceEvent(geoLocation))
                continue
            }

            geoLocation.geolocationTasks!!.forEach { geoTask ->
                val deviceEvent = createDeviceEvent(geoLocation).also {
                    // Each task event gets its own random requestId. Events from locations without
                    // tasks get none here.
                    it.requestId = UUID.randomUUID().toString()
                    it.taskNumber = geoTask.taskNumber
                    it.taskServiceType = geoTask.taskServiceType
                    it.taskStatus = geoTask.taskStatus
                }
                deviceEvents.add(deviceEvent)
            }
        }
        return deviceEvents
    }
}
