package com.cynovio.holmes.model

class HiddenField {
    var serviceGroupId: String? = null
    var screens: List<String>? = null
}
