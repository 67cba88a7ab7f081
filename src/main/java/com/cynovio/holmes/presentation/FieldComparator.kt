/*
 * Orders form fields by ascending sequence. Equal sequences compare as 0, so a stable sort keeps
 * their input order.
 */
package com.cynovio.holmes.presentation

import com.cynovio.holmes.model.repo.FormField
import java.util.Comparator

class FieldComparator : Comparator<FormField> {
    override fun compare(lhs: FormField, rhs: FormField): Int = Integer.compare(lhs.sequence, rhs.sequence)
}
