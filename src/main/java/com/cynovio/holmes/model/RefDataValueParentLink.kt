/*
 * Links a value id to a row id.
 */
package com.cynovio.holmes.model

class RefDataValueParentLink {
    var valueId: String? = null
    var rowId: String? = null
}
