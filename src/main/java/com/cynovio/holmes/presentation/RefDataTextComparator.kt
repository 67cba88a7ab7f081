package com.cynovio.holmes.presentation

import com.cynovio.holmes.model.repo.refdata.RefDataValue
import java.util.Comparator

class RefDataTextComparator : Comparator<RefDataValue> {

    private fun parseText(text: String?): String {
        // A null value is treated as empty; empty strings are returned as is and everything else is
        // lowercased, so ordering ignores case.
        return if (text == null || text.isEmpty()) {
            ""
        } else text.toLowerCase()

    }

    override fun compare(lhs: RefDataValue, rhs: RefDataValue): Int {
        return parseText(lhs.value).compareTo(parseText(rhs.value))
    }
}
