/*
 * Sorts notifications by creation date in reverse, by comparing the right-hand date against the
 * left.
 */
package com.cynovio.holmes.presentation

import com.cynovio.holmes.model.repo.Notification
import java.util.Comparator

/** Newest first; notifications without a date go last. */
class NotificationComparator : Comparator<Notification> {
    override fun compare(lhs: Notification, rhs: Notification): Int {
        val l = lhs.dateCreated
        val r = rhs.dateCreated
        return when {
            // Two undated notifications tie, so a stable sort leaves them in their input order.
            l == null && r == null -> 0
            l == null -> 1
            r == null -> -1
            else -> r.compareTo(l)
        }
    }
}
