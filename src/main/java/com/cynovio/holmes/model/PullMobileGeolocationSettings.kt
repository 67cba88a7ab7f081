/*
 * Settings for pulling agent geolocation, read from JSON keys interval and byActivity into longer
 * property names.
 */
package com.cynovio.holmes.model

import com.google.gson.annotations.SerializedName

class PullMobileGeolocationSettings {
    @SerializedName("interval")
    val mapPullAgentsGeolocationEvery: Int = 0
    @SerializedName("byActivity")
    val mapPullAgentsGeolocationByActivity: String? = null
}
