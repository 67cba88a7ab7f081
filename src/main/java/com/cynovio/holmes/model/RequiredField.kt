/*
 * Lists screens for a service group id.
 */
package com.cynovio.holmes.model

class RequiredField {
    var screens: List<String>? = null
    var serviceGroupId: String? = null
}
