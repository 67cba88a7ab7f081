package com.cynovio.holmes.util

import com.cynovio.holmes.model.repo.Form

import java.util.ArrayList

object FormUtil {

    /**
     * Generate an id for a header view
     *
     * Dummy value, for view tracking (absolute hash of the title plus the last field id)
     */
    fun generateDummyHeaderId(currentForm: Form, title: String): Int {
        // Fails when the form has no fields: fields must be non-null and non-empty.
        val currentFields = ArrayList(currentForm.fields!!)
        val lastField = currentFields[currentFields.size - 1]
        var hashed = title.hashCode()
        // Int.MIN_VALUE stays negative here, and the sum can overflow, so the result is not always
        // positive.
        if (hashed < 0) hashed *= -1
        return hashed + lastField.mobileFieldId
    }
}
