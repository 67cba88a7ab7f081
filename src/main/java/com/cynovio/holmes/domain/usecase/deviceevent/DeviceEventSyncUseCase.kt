/*
 * Syncs locally stored device events to the server and deletes the local copies the server
 * accepted. executeUseCase picks one of two paths from a flag computed once at construction. With
 * the device-information flag it loads a batch of device events, sized by remote config, and syncs
 * them directly. Otherwise it loads only geolocation events, turns each into an AgentGeolocation
 * linked back to its event, and syncs those through the users data source. Both paths chain load,
 * sync and delete callbacks, delete only items marked syncSuccessfully, and report one result to
 * useCaseCallback, logging elapsed time through the shared durationCalculator on the sync and
 * delete exits.
 */
package com.cynovio.holmes.domain.usecase.deviceevent

import com.cynovio.holmes.commons.data.source.LoadDataCallback
import com.cynovio.holmes.commons.extensions.exception.messageOrClassname
import com.cynovio.holmes.commons.logs.DurationCalculator
import com.cynovio.holmes.commons.logs.LogExtensions
import com.cynovio.holmes.commons.logs.Logger
import com.cynovio.holmes.commons.usecase.UseCaseNoPayload
import com.cynovio.holmes.commons.usecase.UseCaseRequest
import com.cynovio.holmes.commons.usecase.UseCaseResponse
import com.cynovio.holmes.data.model.AgentGeolocation
import com.cynovio.holmes.data.source.DeviceEventDataSource
import com.cynovio.holmes.data.source.RemoteConfigDataSource
import com.cynovio.holmes.data.source.SessionValuesDataSource
import com.cynovio.holmes.data.source.UsersDataSource
import com.cynovio.holmes.data.source.local.entity.DeviceEvent
import com.cynovio.holmes.model.EventStatus
import com.cynovio.holmes.model.GeolocationTask
import com.cynovio.holmes.model.repo.AddressEntity
import com.cynovio.holmes.presentation.splash.model.AppCompatFlags

/**
 * Runs without a payload and answers through the inherited useCaseCallback with a null success
 * value or the exception of the step that failed.
 */
class DeviceEventSyncUseCase(internal val deviceEventDataSource: DeviceEventDataSource,
                             private val usersDataSource: UsersDataSource,
                             private val sessionValuesDataSource: SessionValuesDataSource,
                             private val remoteConfigDataSource: RemoteConfigDataSource) :
    UseCaseNoPayload<UseCaseRequest<*>, UseCaseResponse<Void>>() {

    /**
     * Replaced at the start of every executeUseCase and read later inside the nested callbacks;
     * before the first run it is null, and the logged duration is then null too.
     */
    private var durationCalculator: DurationCalculator? = null
    private val TAG: String = DeviceEventSyncUseCase::class.java.simpleName
    // With the DeviceInformation flag all device events are synced, otherwise only geolocation events.
    private val isDeviceInformationImplemented = (sessionValuesDataSource.appCompatFlags and AppCompatFlags.DeviceInformation.flag) != 0

    /**
     * Builds the payload for the geolocation path. The agent id comes from the session, not from
     * the event, and optional parts are only set when the event carries the needed data; otherwise
     * they keep the AgentGeolocation defaults.
     */
    private fun mapAgentGeolocationFromDeviceEvent(deviceEvent: DeviceEvent): AgentGeolocation {
        val agentGeolocation = AgentGeolocation()
        agentGeolocation.agentId = this.sessionValuesDataSource.agentId
        agentGeolocation.capturedLocationDateTime = deviceEvent.timeStamp

        // A null or empty taskNumber means no task list is attached, even if the service type or
        // status are present.
        if (deviceEvent.taskNumber != null && deviceEvent.taskNumber!!.isNotEmpty()) {
            val task = GeolocationTask()
            task.taskNumber = deviceEvent.taskNumber
            task.taskServiceType = deviceEvent.taskServiceType
            task.taskStatus = deviceEvent.taskStatus
            agentGeolocation.geolocationTasks = listOf(task)
        }

        agentGeolocation.trigger = EventStatus.findByValue(deviceEvent.eventName)

        // The address is set only when both coordinates are present; an event with a latitude but
        // no longitude gets no address.
        if (deviceEvent.latitude != null && deviceEvent.longitude != null) {
            agentGeolocation.address = AddressEntity(
                    deviceEvent.latitude!!,
                    deviceEvent.longitude!!)
        }

        return agentGeolocation
    }

    /**
     * Each step starts only from the previous step's callback, so deletion never begins before the
     * sync result is known.
     */
    override fun executeUseCase() {
        durationCalculator = LogExtensions.start()

        if (isDeviceInformationImplemented) {
            // Only up to deviceEventBatchSize events are handled per run; remaining events wait
            // for a later execution.
            this.deviceEventDataSource.loadAllDeviceEvent(
                    remoteConfigDataSource.deviceEventBatchSize.toLong(),
                    object : LoadDataCallback<List<DeviceEvent>> {
                        override fun onSuccess(t: List<DeviceEvent>?) {
                            // Nothing stored is still a success, and the run ends here without a
                            // timing log.
                            if (t.isNullOrEmpty()) {
                                this@DeviceEventSyncUseCase.useCaseCallback?.onSuccess(null)
                                return
                            }

                            deviceEventDataSource.syncDeviceEvent(t, object : LoadDataCallback<List<DeviceEvent>> {
                                override fun onSuccess(t: List<DeviceEvent>?) {
                                    // Comparing with true treats a null syncSuccessfully as not
                                    // synced.
                                    val syncedDeviceEvents = t?.filter { o -> o.syncSuccessfully == true }
                                    // When no event synced, the use case still reports success and
                                    // deletes nothing, so every event stays stored.
                                    if (t.isNullOrEmpty() || syncedDeviceEvents.isNullOrEmpty()) {
                                        this@DeviceEventSyncUseCase.useCaseCallback?.onSuccess(null)
                                        Logger.i(TAG, "No device event synced to web")
                                        Logger.d(TAG, "PerformanceLogger", "$TAG.executeUseCase: ${durationCalculator?.end()?.getDurationInMillis()}")
                                    } else {
                                        // For example 10 events returned with 7 synced logs that 3
                                        // failed; those 3 are not deleted.
                                        if (t.size > syncedDeviceEvents.size) {
                                            Logger.i(TAG, "There are ${t.size - syncedDeviceEvents.size} device events that failed to sync.")
                                        }
                                        // Only the events confirmed as synced are removed from
                                        // local storage.
                                        deviceEventDataSource.deleteDeviceEvent(syncedDeviceEvents, object : LoadDataCallback<List<DeviceEvent>> {
                                            override fun onSuccess(t1: List<DeviceEvent>?) {
                                                Logger.d(TAG, "PerformanceLogger", "$TAG.executeUseCase: ${durationCalculator?.end()?.getDurationInMillis()}")
                                                this@DeviceEventSyncUseCase.useCaseCallback?.onSuccess(null)
                                            }

                                            // A delete failure is reported as a failure of the
                                            // whole use case, even though the server sync already
                                            // succeeded.
                                            override fun onFailure(exception: Exception) {
                                                Logger.d(TAG, "PerformanceLogger", "$TAG.executeUseCase: ${durationCalculator?.end()?.getDurationInMillis()}")
                                                Logger.e(TAG, "Device event deletion failed. ", exception)
                                                this@DeviceEventSyncUseCase.useCaseCallback?.onFailure(exception)
                                            }
                                        })
                                    }
                                }

                                override fun onFailure(exception: Exception) {
                                    Logger.d(TAG, "PerformanceLogger", "$TAG.executeUseCase: ${durationCalculator?.end()?.getDurationInMillis()}")
                                    Logger.w(TAG, "Device event sync failed ${exception.messageOrClassname()}")
                                    this@DeviceEventSyncUseCase.useCaseCallback?.onFailure(exception)
                                }
                            })
                        }

                        // A load failure is passed on without logging or a timing entry.
                        override fun onFailure(exception: Exception) {
                            useCaseCallback?.onFailure(exception)
                        }
                    })
        } else {
            // Unlike the other path, no batch size is passed here.
            this.deviceEventDataSource.loadAllGeolocationDeviceEvent(object : LoadDataCallback<List<DeviceEvent>> {
                override fun onSuccess(t: List<DeviceEvent>?) {
                    if (t.isNullOrEmpty()) {
                        this@DeviceEventSyncUseCase.useCaseCallback?.onSuccess(null)
                        return
                    }
                    // Lookups depend on AgentGeolocation's equals and hashCode; if two mapped
                    // geolocations compare equal, only the last event is kept for that key.
                    val syncMap: HashMap<AgentGeolocation, DeviceEvent> = HashMap()
                    for (deviceEvent: DeviceEvent in t) {
                        val agentGeolocation = mapAgentGeolocationFromDeviceEvent(deviceEvent)
                        syncMap[agentGeolocation] = deviceEvent
                    }
                    usersDataSource.syncUserLocation(syncMap, object : LoadDataCallback<HashMap<AgentGeolocation, DeviceEvent>> {
                        override fun onSuccess(t: HashMap<AgentGeolocation, DeviceEvent>?) {
                            // The synced flags are read from the keys of the map the sync returns,
                            // not from the map built above.
                            val syncedList = t?.keys?.filter { o -> o.syncSuccessfully == true }
                            // Only null is checked here; an empty synced list falls through to the
                            // else branch and calls deleteDeviceEvent with an empty list.
                            if (t == null || syncedList == null) {
                                this@DeviceEventSyncUseCase.useCaseCallback?.onSuccess(null)
                                Logger.i(TAG, "No agent geolocation synced to web")
                                Logger.d(TAG, "PerformanceLogger", "$TAG.executeUseCase: ${durationCalculator?.end()?.getDurationInMillis()}")
                            } else {
                                if (t.size > syncedList.size) {
                                    Logger.i(TAG, "There are ${t.size - syncedList.size} agent geolocation that failed to sync.")
                                }
                                // Maps each synced geolocation back to the device event it came
                                // from; mapNotNull drops keys with no entry in the map.
                                val deviceToDelete = syncedList.mapNotNull { t[it] }
                                deviceEventDataSource.deleteDeviceEvent(deviceToDelete, object : LoadDataCallback<List<DeviceEvent>> {
                                    override fun onSuccess(t1: List<DeviceEvent>?) {
                                        Logger.d(TAG, "PerformanceLogger", "$TAG.executeUseCase: ${durationCalculator?.end()?.getDurationInMillis()}")
                                        this@DeviceEventSyncUseCase.useCaseCallback?.onSuccess(null)
                                    }

                                    // As in the other path, a failed delete turns a successful
                                    // sync into a reported failure.
                                    override fun onFailure(exception: Exception) {
                                        Logger.d(TAG, "PerformanceLogger", "$TAG.executeUseCase: ${durationCalculator?.end()?.getDurationInMillis()}")
                                        Logger.e(TAG, "Agentgeolocation deletion failed. ", exception)
                                        this@DeviceEventSyncUseCase.useCaseCallback?.onFailure(exception)
                                    }
                                })
                            }
                        }

                        override fun onFailure(exception: Exception) {
                            Logger.d(TAG, "PerformanceLogger", "$TAG.executeUseCase: ${durationCalculator?.end()?.getDurationInMillis()}")
                            Logger.e(TAG, "Agentgeolocation sync failed", exception)
                            this@DeviceEventSyncUseCase.useCaseCallback?.onFailure(exception)
                        }
                    })
                }

                // Same as the other path: a load failure is reported without logging or timing.
                override fun onFailure(exception: Exception) {
                    useCaseCallback?.onFailure(exception)
                }
            })
        }
    }


}
