/*
 * ORMLite table row describing one device event: device and SIM identifiers, connectivity,
 * permissions, settings flags, battery, location and the task it relates to. Every field has a
 * nullable type, so a partly collected snapshot can still be stored. UsersLocalDataSource's
 * syncUserLocation signature pairs these events with AgentGeolocation models. Fields carrying
 * Kotlin's @Transient are skipped by Java serialization and by Gson at default settings, and
 * syncSuccessfully has no column at all.
 */
package com.cynovio.holmes.data.source.local.entity

import com.cynovio.holmes.model.BatteryStatus
import com.cynovio.holmes.model.ConnectionType
import com.j256.ormlite.field.DatabaseField
import com.j256.ormlite.table.DatabaseTable

import java.util.Date

@DatabaseTable(tableName = "deviceEvent")
class DeviceEvent {
    @DatabaseField
    var eventData: String? = null
    @DatabaseField
    var os: String? = null
    @DatabaseField
    var deviceModel: String? = null
    @DatabaseField
    var deviceMemory: Long? = null
    @DatabaseField
    var availableMemory: Long? = null
    @DatabaseField
    var imei: String? = null
    @DatabaseField
    var imsi: String? = null
    @DatabaseField
    var iccid: String? = null
    @DatabaseField
    var mobileData: Boolean? = null
    @DatabaseField
    var mobileHotspot: Boolean? = null
    @DatabaseField
    var carrier: String? = null
    /**
     * Enum columns use ORMLite's default enum persistence, so renaming a ConnectionType or
     * BatteryStatus constant can break reading existing rows.
     */
    @DatabaseField
    var activeConnectionType: ConnectionType? = null
    @DatabaseField
    var activeConnectionStrength: Int? = null
    @DatabaseField
    var latitude: Double? = null
    @DatabaseField
    var locationAccuracy: Float? = null
    @DatabaseField
    var longitude: Double? = null
    @DatabaseField
    var wifi: Boolean? = null
    @DatabaseField
    var powerFormVersion: String? = null
    @DatabaseField
    var hasCameraPermission: Boolean? = null
    @DatabaseField
    var installationKey: String? = null
    @DatabaseField
    var hasLocationPermission: Boolean? = null
    @DatabaseField
    var hasGalleryPermission: Boolean? = null
    @DatabaseField
    var hasSmsPermission: Boolean? = null
    @DatabaseField
    var developerSettings: Boolean? = null
    @DatabaseField
    var airplaneMode: Boolean? = null
    @DatabaseField
    var networkTime: Boolean? = null
    @DatabaseField
    var gps: Boolean? = null
    @DatabaseField
    var mockGps: Boolean? = null
    /**
     * Unlike AgentGeolocationEntity's DATE_LONG column, date fields here use ORMLite's default
     * date type.
     */
    @DatabaseField
    var locationTimestamp: Date? = null
    @DatabaseField
    var dataBearer: String? = null
    @DatabaseField
    var mobileNumber: String? = null
    /**
     * Defaults to 0 rather than null, so an event whose battery level was never set still stores
     * 0.
     */
    @DatabaseField
    var battery: Int? = 0
    @DatabaseField
    var batteryStatus: BatteryStatus? = null
    @DatabaseField
    var timeStamp: Date? = null
    @DatabaseField
    var currentMobileDate: Date? = null
    @DatabaseField
    var wazeInstalled: Boolean? = null
    @DatabaseField
    var taskStatus: String? = null
    @DatabaseField
    var eventName: String? = null
    /**
     * Assigned by the database when the row is inserted; it stays null before that.
     */
    @DatabaseField(generatedId = true)
    @Transient
    var mobileRequestId: Int? = null
    @DatabaseField
    var requestId: String? = null
    @DatabaseField
    var taskNumber: String? = null
    /**
     * Not annotated as a column, so it lives only in memory and is lost once the row is reloaded.
     */
    @Transient
    var syncSuccessfully: Boolean? = null
    /**
     * Stored in the table yet marked transient for serialization.
     */
    @DatabaseField
    @Transient
    var isConvertedAgentGeolocation: Boolean? = null
    @DatabaseField
    var barcodeScannerInstalled: Boolean? = null
    @DatabaseField
    var googlePlayServicesVersion: Int? = null
    @DatabaseField
	var dbSize: Long? = null
	@DatabaseField
	var taskServiceType: String? = null
}
