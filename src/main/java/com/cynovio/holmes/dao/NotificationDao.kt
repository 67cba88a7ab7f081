/*
 * Extends DaoTemplate for Notification keyed by Int. It adds a bulk status update and a purge
 * scoped to a login id.
 */
package com.cynovio.holmes.dao

import com.cynovio.holmes.model.repo.Notification
import java.sql.SQLException

interface NotificationDao: DaoTemplate<Notification, Int> {
    @Throws(SQLException::class)
    fun updateStatus(value: String)

    @Throws(SQLException::class)
    fun purgeNotifications(loginId: String)
}
