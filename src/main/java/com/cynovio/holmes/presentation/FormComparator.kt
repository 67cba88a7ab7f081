/*
 * Sorts forms by ascending sequence number. Forms with equal sequences compare as 0, so a stable
 * sort keeps them in their input order.
 */
package com.cynovio.holmes.presentation

import com.cynovio.holmes.model.repo.Form
import java.util.Comparator

class FormComparator : Comparator<Form> {
    override fun compare(lhs: Form, rhs: Form): Int = Integer.compare(lhs.sequence, rhs.sequence)
}
