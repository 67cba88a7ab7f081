package com.cynovio.holmes.api.model

import java.util.Date

/**
 * Holds one audited change with its old and new value; message can't be set from outside.
 */
class UpdateTaskAuditLogModel(val auditLevel: AuditLevel, val label: String,
        /** the old value of the field being referenced  */
                              val snapshotValue: String,
                              val timestamp: Date,
        /** the new value of the field being referenced  */
                              val updatedValue: String) {

    var message: String? = null
        private set
}
