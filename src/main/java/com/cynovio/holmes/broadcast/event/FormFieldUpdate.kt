/*
 * Holds a form field with an optional identifier and value, all mutable after construction.
 */
package com.cynovio.holmes.broadcast.event

import com.cynovio.holmes.model.repo.FormField

class FormFieldUpdate {
    var identifier: String?
    var value: String?
    var formField: FormField?

    constructor(identifier: String, value: String, formField: FormField) {
        this.identifier = identifier
        this.value = value
        this.formField = formField
    }

    /**
     * Builds an update that carries only the field, so identifier and value start out null.
     */
    constructor(formField: FormField) {
        this.formField = formField
        this.identifier = null
        this.value = null
    }
}
