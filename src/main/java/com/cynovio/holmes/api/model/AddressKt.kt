/*
 * Converts an Address back into a new AddressEntity by copying each field, which reverses
 * Address.from.
 */
@file:JvmName("AddressKt")

package com.cynovio.holmes.api.model

import com.cynovio.holmes.model.repo.AddressEntity

fun Address.toEntity(): AddressEntity {
    val addressEntity = AddressEntity()
    addressEntity.barangayVillage = this.barangayVillage
    addressEntity.buildingName = this.buildingName
    addressEntity.city = this.city
    addressEntity.country = this.country
    // A missing latitude or longitude becomes 0.0, so an Address with null coordinates comes back
    // from a round trip at 0.0, 0.0.
    addressEntity.latitude = this.latitude ?: 0.0
    addressEntity.longitude = this.longitude ?: 0.0
    addressEntity.province = this.province
    addressEntity.street = this.street
    addressEntity.unitLotNo = this.unitLotNo
    addressEntity.zipCode = this.zipCode
    addressEntity.accuracy = this.accuracy
    addressEntity.timestamp = this.timestamp
    return addressEntity
}
