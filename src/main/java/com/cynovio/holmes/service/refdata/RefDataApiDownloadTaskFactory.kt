/*
 * Builds the three reference-data sync tasks from one shared instance. Each task is an
 * ApiDownloadTask that pairs a download runnable with a save runnable, and the save runnable takes
 * the download's result type as its input. The dump task streams a zipped database into a copy
 * runnable, which writes it under a tenant-prefixed name and encrypts it with a device-derived
 * password. The table and value tasks fetch rows in batches sized by remote config.
 */
package com.cynovio.holmes.service.refdata

import com.cynovio.holmes.commons.async.ApiDownloadTask
import com.cynovio.holmes.commons.util.DeviceManager
import com.cynovio.holmes.dao.ormlite.refdata.RefDataDBHelper
import com.cynovio.holmes.data.source.NotificationDataSource
import com.cynovio.holmes.data.source.RemoteConfigDataSource
import com.cynovio.holmes.data.source.SessionValuesDataSource
import com.cynovio.holmes.presentation.LocationAwareApplication
import com.cynovio.holmes.service.refdata.model.RefDataTableSyncLogs
import com.cynovio.holmes.service.refdata.model.RefDataValueSyncLogs

class RefDataApiDownloadTaskFactory private constructor() {

    companion object {
        val instance = RefDataApiDownloadTaskFactory()
    }

    fun newRefDataDatabaseDumpTask(source: SessionValuesDataSource,
                                   applicationId: String,
                                   notificationDataSource: NotificationDataSource): ApiDownloadTask<*> {
        val dumpService = RefDataDumpDownloadRunnable(source, RefDataApi.API_REFDATA_DUMP)
        // Prefixing the tenant id gives each tenant its own dump file. For example, tenant "t1"
        // gives "t1-" followed by RefDataDBHelper.DATABASE_NAME.
        val refDataDbName = source.tenantId + "-" + RefDataDBHelper.DATABASE_NAME
        val cacheDatabasePath = LocationAwareApplication.context.getDatabasePath(refDataDbName)

        val dbPath = cacheDatabasePath.parentFile
        // The copy runnable writes into this directory, so it is created here if the platform has
        // not made it yet.
        if (!dbPath.exists()) {
            dbPath.mkdir()
        }
        val dbPathName = dbPath.path ?: ""
        val password = DeviceManager.getEncryptedDbPassword(LocationAwareApplication.context)
        val refDataDBCopyService = RefDataDumpCopyRunnable(dbPathName, refDataDbName, password,
                notificationDataSource)
        return ApiDownloadTask(dumpService, refDataDBCopyService)
    }

    fun newRefDataTableTask(source: RemoteConfigDataSource): ApiDownloadTask<*> {
        val refDataTableService = RefDataTableService()
        // One service instance backs both runnables. It supplies the version each request
        // continues from and also stores the rows that come back.
        val runnableService = RefDataDownloadRunnable(refDataTableService,
                Array<RefDataTableSyncLogs>::class.java,
                RefDataApi.API_REFDATA_TABLE,
                source.referenceDataTableBatchSize)
        val saveDbRunnable = RefDataSaveDbRunnable(refDataTableService)
        return ApiDownloadTask(runnableService, saveDbRunnable)
    }

    fun newRefDataValueTask(source: RemoteConfigDataSource): ApiDownloadTask<*> {
        val refDataValueService = RefDataValueService()
        val runnableService = RefDataDownloadRunnable(refDataValueService,
                Array<RefDataValueSyncLogs>::class.java,
                RefDataApi.API_REFDATA_VALUE,
                source.referenceDataValueBatchSize)
        val saveDbRunnable = RefDataSaveDbRunnable(refDataValueService)
        return ApiDownloadTask(runnableService, saveDbRunnable)
    }
}
