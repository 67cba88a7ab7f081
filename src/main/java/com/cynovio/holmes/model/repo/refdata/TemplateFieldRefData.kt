/*
 * Holds the reference data settings of one template field.
 */
package com.cynovio.holmes.model.repo.refdata

class TemplateFieldRefData {
    var columnId: String? = null
    var linkId: String? = null
    var hintId1: String? = null
    var hintId2: String? = null
    var parentTemplateFieldId: String? = null
    var isEmpty: Boolean = false
}
