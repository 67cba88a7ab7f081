/*
 * Holds an update and change type; selectedValueId, declared in the body, is left out of
 * data-class equality.
 */
package com.cynovio.holmes.broadcast.event

data class FormFieldValueChangeEvent constructor(override val update: FormFieldUpdate, val type: ChangeEventType = ChangeEventType.CALCULATION) : FormFieldUpdateEvent {

    var selectedValueId : String? = null

}
