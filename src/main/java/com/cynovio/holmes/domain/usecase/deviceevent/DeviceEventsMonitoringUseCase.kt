/*
 * Builds device snapshot records (device state, connectivity, permissions, installed apps and an
 * optional location) for a location request and saves them through the device event data source.
 * executeUseCase reads the current location, limited to the remote config maximum age. It goes on
 * only if the request has an actionString or an eventStatus that passes
 * isValidLocationEventStatus. onLocationRetrieved reads the request from the inherited
 * requestValues property, not from a parameter. It drops mock locations, builds one record per
 * task or a single record, saves them and reports the outcome through useCaseCallback.
 */
package com.cynovio.holmes.domain.usecase.deviceevent

import android.location.Location
import com.cynovio.holmes.commons.data.source.LoadDataCallback
import com.cynovio.holmes.commons.logs.DurationCalculator
import com.cynovio.holmes.commons.logs.Logger
import com.cynovio.holmes.commons.usecase.UseCase
import com.cynovio.holmes.commons.usecase.UseCaseRequest
import com.cynovio.holmes.commons.usecase.UseCaseResponse
import com.cynovio.holmes.data.source.DeviceEventDataSource
import com.cynovio.holmes.data.source.RemoteConfigDataSource
import com.cynovio.holmes.data.source.SessionValuesDataSource
import com.cynovio.holmes.data.source.SettingsDataSource
import com.cynovio.holmes.data.source.local.entity.DeviceEvent
import com.cynovio.holmes.domain.model.UserLocationModel
import com.cynovio.holmes.model.EventStatus
import com.cynovio.holmes.presentation.DeviceEventDelegate
import com.cynovio.holmes.presentation.splash.model.AppCompatFlags
import com.cynovio.holmes.service.ServiceTypeService
import java.util.Date
import java.util.UUID

class DeviceEventsMonitoringUseCase(
    private val deviceEventDelegate: DeviceEventDelegate,
    private val settingsDataSource: SettingsDataSource,
    private val sessionValuesDataSource: SessionValuesDataSource,
    internal val deviceEventDataSource: DeviceEventDataSource,
    internal var serviceTypeService: ServiceTypeService,
    internal var remoteConfigDataSource: RemoteConfigDataSource
) : UseCase<UseCaseRequest<UserLocationModel>, UseCaseResponse<Void>>() {

    private var durationCalculator: DurationCalculator? = null

    /**
     * Bit test, evaluated once at construction: infix and binds tighter than !=, so flags 0b0110
     * with a flag of 0b0100 give 0b0100, which is non-zero and so true.
     */
    private val isDeviceInformationImplemented: Boolean =
        sessionValuesDataSource.appCompatFlags and AppCompatFlags.DeviceInformation.flag != 0

    /**
     * Every field is filled by a call to the delegate. If any call throws, the error is logged and
     * null is returned, so the caller skips that record.
     */
    private fun createDeviceEvent(
        location: Location?,
        model: UserLocationModel
    ): DeviceEvent? {
        try {
            val deviceEvent = DeviceEvent().also {
                it.requestId = UUID.randomUUID().toString()
                it.timeStamp = Date()
                // Prefers the free-form action string and falls back to the status's actionValue;
                // if both are missing, the value is null.
                it.eventName = model.actionString ?: model.eventStatus?.actionValue
                it.deviceModel = deviceEventDelegate.getDeviceModel()
                it.battery = deviceEventDelegate.getBatteryLevel()
                it.gps = deviceEventDelegate.getGps()
                it.mobileData = deviceEventDelegate.getMobileData()
                it.wifi = deviceEventDelegate.getWifi()
                it.batteryStatus = deviceEventDelegate.getBatteryStatus()
                it.os = deviceEventDelegate.getOSVersion()
                it.carrier = deviceEventDelegate.getCarrier()
                it.mockGps = deviceEventDelegate.mockGps()
                it.deviceMemory = deviceEventDelegate.getRAM()
                it.currentMobileDate = deviceEventDelegate.getCurrentMobileDate()
                it.activeConnectionStrength = deviceEventDelegate.getActiveConnectionStrength()
                it.activeConnectionType = deviceEventDelegate.getActiveConnectionType()
                it.hasGalleryPermission = deviceEventDelegate.getGalleryPermission()
                it.hasLocationPermission = deviceEventDelegate.getLocationPermission()
                it.hasCameraPermission = deviceEventDelegate.getCameraPermission()
                it.airplaneMode = deviceEventDelegate.getAirplaneMode()
                it.barcodeScannerInstalled = deviceEventDelegate.getBarcodeScannerInstalled()
                it.wazeInstalled = deviceEventDelegate.getWazeInstalled()
                it.googlePlayServicesVersion = deviceEventDelegate.getGooglePlayServicesVersion()
                it.iccid = deviceEventDelegate.getICCID()
                it.imei = deviceEventDelegate.getIMEI()
                it.imsi = deviceEventDelegate.getIMSI()
                it.installationKey = deviceEventDelegate.getInstallationKey()
                it.dataBearer = deviceEventDelegate.getDataBearer()
                it.mobileNumber = deviceEventDelegate.getMobileNumber()
                it.powerFormVersion = deviceEventDelegate.getAppVersion()
                it.networkTime = deviceEventDelegate.getAutomaticTime()
                it.availableMemory = deviceEventDelegate.getAvailableSpace()
                it.developerSettings = deviceEventDelegate.getDeveloperSettings()
                it.mobileHotspot = deviceEventDelegate.getMobileHotspot()
                // With a null location, the four location fields stay null but the record is still
                // built.
                it.latitude = location?.latitude
                it.longitude = location?.longitude
                it.locationAccuracy = location?.accuracy
                // Location.time is in epoch milliseconds, which is the unit Date expects.
                it.locationTimestamp = location?.let { location -> Date(location.time) }
                it.dbSize = deviceEventDelegate.getApplicationSize()
                it.hasSmsPermission = deviceEventDelegate.getSmsPermission()
            }
            return deviceEvent
        } catch (ex: Exception) {
            Logger.e(TAG, "Error encountered while constructing Device Event", ex)

        }
        return null
    }

    /**
     * When the DeviceInformation flag is set, every status passes. Otherwise a status passes if
     * its settingsValue is in geolocationByActivity, or if it is Time and
     * mobilePullAgentLocationTime is above zero.
     */
    private fun isValidLocationEventStatus(status: EventStatus): Boolean {
        return (!isDeviceInformationImplemented && settingsDataSource.geolocationByActivity.contains(
            status.settingsValue
        ))
                || (EventStatus.Time == status && settingsDataSource.mobilePullAgentLocationTime > 0)
                || isDeviceInformationImplemented
    }

    private fun onLocationRetrieved(location: Location? = null) {
        val requestValues = requestValues
        val model = requestValues?.requestValue
        // Filtered once, so every record built below uses the same location.
        val acceptableLocation = toAcceptableLocation(location)

        val deviceEvents = mutableListOf<DeviceEvent>()

        val tasks = model?.tasks
        // When there are tasks, each one gets its own record with a fresh requestId and timestamp.
        // Three tasks give up to three records, fewer if construction fails for some.
        if (model != null && tasks?.isNotEmpty() == true) {
            model.tasks?.forEach { task ->
                val deviceEvent = createDeviceEvent(acceptableLocation, model)?.also {
                    it.isConvertedAgentGeolocation = !isDeviceInformationImplemented
                    it.taskNumber = task.taskNumber
                    // The next status is preferred over the current one.
                    it.taskStatus = task.nextTaskStatus ?: task.taskStatus
                    it.taskServiceType =
                        task.serviceTypeId?.let { id -> serviceTypeService.getServiceTypeById(id) }?.name
                }
                deviceEvent?.let { deviceEvents.add(it) }
            }
        } else {
            // A null model yields no record at all, not a failure.
            val deviceEvent = model?.let { createDeviceEvent(acceptableLocation, it) }?.also {
                it.isConvertedAgentGeolocation = !isDeviceInformationImplemented
            }
            deviceEvent?.let { deviceEvents.add(it) }
        }

        // Save is called even when the list is empty, so the use case can still report success
        // with nothing stored.
        deviceEventDataSource.saveDeviceEvent(deviceEvents, object : LoadDataCallback<Void> {
            override fun onSuccess(v: Void?) {
                if (deviceEvents.isNotEmpty()) {
                    Logger.i(TAG, "${deviceEvents.size} Device Event Records successfully created")
                }
                useCaseCallback?.onSuccess(null)
            }

            override fun onFailure(e: Exception) {
                useCaseCallback?.onFailure(e)
            }
        })
    }

    /**
     * On pre-release builds, locations are kept whatever their source. Otherwise a mock provider
     * fix becomes null, and the records are still saved without coordinates.
     */
    private fun toAcceptableLocation(location: Location?): Location? {
        return if (remoteConfigDataSource.isPreRelease) {
            location
        } else {
            if (null != location && location.isFromMockProvider) null
            else location
        }
    }

    /**
     * The order of checks matters: a present actionString skips the status validation entirely.
     */
    override fun executeUseCase(requestValues: UseCaseRequest<UserLocationModel>) {
        durationCalculator = DurationCalculator().start()

        val model = requestValues.requestValue

        // Retrieve the location.
        val currentLocation =
            sessionValuesDataSource.getCurrentLocation(remoteConfigDataSource.locationMaxAgeInMillis)

        // Send the Device Event via Data source.
        if (model.actionString != null) {
            onLocationRetrieved(currentLocation)
            return
        }

        val eventStatus = model.eventStatus
        // If both actionString and eventStatus are null, nothing is saved and neither callback is
        // invoked.
        eventStatus?.let {
            if (isValidLocationEventStatus(it)) {
                onLocationRetrieved(currentLocation)
            } else {
                // A status rejected by isValidLocationEventStatus reports a failure without saving
                // anything.
                useCaseCallback?.onFailure(Exception("Event not supported."))
            }
        }
    }

    companion object {
        /**
         * Simple class name used as the log tag for both the info and error messages.
         */
        internal val TAG = DeviceEventsMonitoringUseCase::class.java.simpleName
    }
}
