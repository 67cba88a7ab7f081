/*
 * ORMLite row of an address with its position. mobileAddressId is the locally generated key, while
 * id is a separate string column.
 */
package com.cynovio.holmes.model.repo

import com.j256.ormlite.field.DatabaseField
import com.j256.ormlite.table.DatabaseTable
import java.util.Date

@DatabaseTable(tableName = "address")
class AddressEntity(
    @DatabaseField var latitude: Double = 0.0,
    @DatabaseField var longitude: Double = 0.0
) {
    @DatabaseField(generatedId = true)
    var mobileAddressId: Int = 0
    @DatabaseField
    var id: String? = null
    @DatabaseField
    var buildingName: String? = null
    @DatabaseField
    var unitLotNo: String? = null
    @DatabaseField
    var street: String? = null
    @DatabaseField
    var barangayVillage: String? = null
    @DatabaseField
    var city: String? = null
    @DatabaseField
    var province: String? = null
    @DatabaseField
    var zipCode: String? = null
    @DatabaseField
    var country: String? = null
    @DatabaseField
    var accuracy: Float? = null
    @DatabaseField
    var timestamp: Date? = null
    @DatabaseField
    var isPinLocationAddress: Boolean = false
    @DatabaseField
    var agentId: String? = null

    /** The address parts that are set, joined by commas. */
    val streetAddress: String
        get() = listOf(unitLotNo, buildingName, street, barangayVillage, city, province, zipCode, country)
            .filter { !it.isNullOrBlank() }.joinToString(", ")

    /**
     * Plain aliases of the stored coordinates.
     */
    val latitudeForNavigation: Double get() = latitude
    val longitudeForNavigation: Double get() = longitude

    /**
     * Shows the joined parts. With unitLotNo "5", street "Main", city "Town" and the rest blank,
     * the result is "5, Main, Town"; when every part is blank it is an empty string.
     */
    override fun toString(): String = streetAddress

    /**
     * A coordinate of exactly 0.0 on either axis counts as no position, so a point on the equator
     * or the prime meridian is treated as invalid.
     */
    companion object {
        /** A stored address counts once it has a position. */
        fun isValid(address: AddressEntity?): Boolean =
            address != null && address.latitude != 0.0 && address.longitude != 0.0
    }
}
