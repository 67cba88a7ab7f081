/*
 * Map provider setting given as an integer type, with settings for each provider.
 */
package com.cynovio.holmes.model

class MapProviderSettings {
    val mapProviderType: Int = 0
    val googleMaps: GoogleMaps? = null
    val mapBox: String? = null
}
