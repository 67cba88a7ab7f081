package com.cynovio.holmes.service.refdata

/** Endpoints used to sync reference data tables, values and the reference data database dump. */

@SuppressWarnings("WeakerAccess")
interface RefDataApi {
    /**
     * Paths are relative and are joined onto the session base URL by the download runnables.
     */
    companion object {
        val API_REFDATA_DUMP = "/api/sync/ref-data/dump"
        val API_REFDATA_TABLE = "/api/sync/ref-data-table"
        val API_REFDATA_VALUE = "/api/sync/ref-data-value"
    }

}
