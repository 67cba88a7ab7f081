/*
 * Whether mobile maps are on, read from key mobileMapsEnabled, plus settings for pulling
 * geolocation.
 */
package com.cynovio.holmes.model

import com.google.gson.annotations.SerializedName

class MapSettings {
    @SerializedName("mobileMapsEnabled")
    val isMobileMapsEnabled: Boolean = false
    val pullMobileGeolocationSettings: PullMobileGeolocationSettings? = null
}
