/*
 * Mobile application settings read from JSON. Each @SerializedName maps a JSON key onto an
 * is-prefixed property. Barcode scan, gallery saving and the two timing values are var, so they
 * can change after parsing.
 */
package com.cynovio.holmes.model

import com.google.gson.annotations.SerializedName

class MobileSetup {
    @SerializedName("keepAttachmentsInHistory")
    val isKeepAttachmentsInHistory: Boolean = false
    @SerializedName("requireGps")
    val isRequireGps: Boolean = false
    @SerializedName("requireNetworkTime")
    val isRequireNetworkTime: Boolean = false
    /**
     * The JSON key allowRootedDevices differs from the property name, so a rename must keep the
     * annotation.
     */
    @SerializedName("allowRootedDevices")
    val isRootedDeviceAllowed: Boolean = false
    @SerializedName("keepSignatureInHistory")
    val isKeepSignatureInHistory: Boolean = false
    @SerializedName("keepFormRemarkPhotosInHistory")
    val isKeepFormRemarkPhotosInHistory: Boolean = false
    @SerializedName("barcodeScanEnabled")
    var isBarcodeScanEnabled: Boolean = false
    @SerializedName("savePhotoToGallery")
    var isSavePhotoToGallery: Boolean = false
    val filterBy: Int = 0
    val sortBy: Int = 0
    var mobileApplicationTimeout: Int = 0
    var backgroundSubmissionTime: Int = 0
}
