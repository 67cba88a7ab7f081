/*
 * Holds a postal address together with an optional GPS fix, its accuracy and a timestamp, and can
 * be built from a stored AddressEntity. Every property is nullable, so a partly known address can
 * be carried.
 */
package com.cynovio.holmes.api.model

import com.cynovio.holmes.model.repo.AddressEntity
import java.util.Date

class Address {
    var buildingName: String? = null
    var unitLotNo: String? = null
    var street: String? = null
    var barangayVillage: String? = null
    var city: String? = null
    var province: String? = null
    var zipCode: String? = null
    var country: String? = null
    var latitude: Double? = null
    var longitude: Double? = null
    var accuracy: Float? = null
    var timestamp: Date? = null

    companion object {
        /**
         * Returns null for a null entity. Otherwise it returns a new Address with all twelve
         * fields copied unchanged, including null latitude or longitude values.
         */
        fun from(addressEntity: AddressEntity?): Address? {
            if (addressEntity == null) return null

            val address = Address()
            address.barangayVillage = addressEntity.barangayVillage
            address.buildingName = addressEntity.buildingName
            address.city = addressEntity.city
            address.country = addressEntity.country
            address.latitude = addressEntity.latitude
            address.longitude = addressEntity.longitude
            address.province = addressEntity.province
            address.street = addressEntity.street
            address.unitLotNo = addressEntity.unitLotNo
            address.zipCode = addressEntity.zipCode
            address.accuracy = addressEntity.accuracy
            address.timestamp = addressEntity.timestamp
            return address
        }
    }
}
