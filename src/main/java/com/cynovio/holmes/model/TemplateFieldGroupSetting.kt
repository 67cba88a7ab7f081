/*
 * Per-group flags, false by default, that Gson reads from JSON keys hidden, disabled and required.
 */
package com.cynovio.holmes.model

import com.google.gson.annotations.SerializedName

class TemplateFieldGroupSetting {
    var serviceGroupId: String? = null

    @SerializedName("hidden")
    var isHidden = false

    @SerializedName("disabled")
    var isDisabled = false

    @SerializedName("required")
    var isRequired = false
}
