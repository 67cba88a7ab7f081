/*
 * A mutable holder for a form section's fields plus its header and task ids. The field list starts
 * empty, and the three-argument constructor copies the given fields into it.
 */
package com.cynovio.holmes.presentation.taskdetail.model

import com.cynovio.holmes.model.repo.FormField

class FormSectionModel(var headerId: Int, var mobileTaskId: Int) {
    var formFields: MutableList<FormField>? = ArrayList()

    constructor() : this(0, 0)

    constructor(formFields: List<FormField>, headerId: Int, mobileTaskId: Int) : this(headerId, mobileTaskId) {
        this.formFields!!.addAll(formFields)
    }
}
