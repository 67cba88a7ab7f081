/*
 * Reports a form field action's outcome; its vals all start as null.
 */
package com.cynovio.holmes.model

class FormFieldActionUpdateResult {

    val templateFieldId: String? = null
    val fieldLabel: String? = null
    val errorMessage: String? = null

}
