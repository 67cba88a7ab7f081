/*
 * Holds one reference-data table record with its version and an operation code, all read-only
 * outside.
 */
package com.cynovio.holmes.service.refdata.model

import com.cynovio.holmes.model.repo.refdata.RefDataTable

class RefDataTableSyncLogs {

    var data: RefDataTable? = null
        private set

    var version: Long = 0L
        private set

    var operation: Int = 0
        private set
}
