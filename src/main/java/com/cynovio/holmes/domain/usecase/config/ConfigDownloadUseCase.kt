/*
 * Downloads the configuration bundle and, depending on how many reference data values are pending,
 * either a full reference database dump or incremental table and value downloads. The flow starts
 * by reading the last stored ref data version, then asks the web service for the pending value
 * count. It then builds one ApiDownloadManager run that always holds the config bundle task. The
 * manager calls back into onDownloadSuccess or onDownloadFailed, which forward the outcome to the
 * use case callback. Template, template field and ref data query caches are cleared only after a
 * count was received.
 */
package com.cynovio.holmes.domain.usecase.config

import com.cynovio.holmes.api.model.RefDataDownloadCount
import com.cynovio.holmes.commons.async.ApiDownloadCallback
import com.cynovio.holmes.commons.async.ApiDownloadManager
import com.cynovio.holmes.commons.async.ApiDownloadTask
import com.cynovio.holmes.commons.data.source.LoadDataCallback
import com.cynovio.holmes.commons.logs.Logger
import com.cynovio.holmes.commons.usecase.UseCaseNoPayload
import com.cynovio.holmes.commons.usecase.UseCaseRequest
import com.cynovio.holmes.commons.usecase.UseCaseResponse
import com.cynovio.holmes.dao.ormlite.refdata.RefDataOrmLiteDaoFactory
import com.cynovio.holmes.data.source.DataLogDataSource
import com.cynovio.holmes.data.source.NotificationDataSource
import com.cynovio.holmes.data.source.PasswordPolicyDataSource
import com.cynovio.holmes.data.source.RemoteConfigDataSource
import com.cynovio.holmes.data.source.ServiceGroupDataSource
import com.cynovio.holmes.data.source.ServiceTypeDataSource
import com.cynovio.holmes.data.source.SessionValuesDataSource
import com.cynovio.holmes.data.source.SettingsDataSource
import com.cynovio.holmes.data.source.TaskScreenDataSource
import com.cynovio.holmes.data.source.TaskStatusDataSource
import com.cynovio.holmes.data.source.TemplateDataSource
import com.cynovio.holmes.data.source.WebViewDataSource
import com.cynovio.holmes.data.source.local.TemplateFieldLocalDataSource
import com.cynovio.holmes.data.source.local.TemplateLocalDataSource
import com.cynovio.holmes.data.source.remote.web.WebService
import com.cynovio.holmes.data.source.task.ConfigBundleDownloadRunnable
import com.cynovio.holmes.data.source.task.ConfigBundleSaveDbRunnable
import com.cynovio.holmes.model.repo.refdata.DataLog
import com.cynovio.holmes.presentation.LocationAwareApplication
import com.cynovio.holmes.service.refdata.RefDataApiDownloadTaskFactory
import com.cynovio.holmes.service.refdata.RefDataService
import com.cynovio.holmes.util.InjectionCore

import net.sqlcipher.database.SQLiteException

class ConfigDownloadUseCase(private val settingsDataSource: SettingsDataSource,
                            private val passwordPolicyDataSource: PasswordPolicyDataSource,
                            private val sessionValuesDataSource: SessionValuesDataSource,
                            private val remoteConfigDataSource: RemoteConfigDataSource,
                            private val webService: WebService,
                            private val applicationId: String,
                            private val webViewDataSource: WebViewDataSource,
                            private val taskScreenDataSource: TaskScreenDataSource,
                            private val taskStatusDataSource: TaskStatusDataSource,
                            private val serviceTypeDataSource: ServiceTypeDataSource,
                            private val templateDataSource: TemplateDataSource,
                            private val serviceGroupDataSource: ServiceGroupDataSource,
                            private val notificationDataSource: NotificationDataSource) :
	UseCaseNoPayload<UseCaseRequest<*>, UseCaseResponse<Void>>(), ApiDownloadCallback {

    /**
     * Recomputed on every download(count) call from the latest count and threshold.
     */
    private var shouldDumpRefData: Boolean = false

	override fun executeUseCase() {
		Logger.d(TAG, "Start download configuration")

 		getRefDataValueMaxVersion(object: LoadDataCallback<DataLog> {
			override fun onFailure(e: Exception) {
			    // A SQLite error here is taken to mean the local ref data store cannot be read
			    // yet, so everything is downloaded from version 0; any other error is logged
			    // and reported to the use case callback as a failure.
			    if(e is SQLiteException) {
			        // Version 0 makes the count request cover all values, so a full or dump
			        // download can be chosen.
			        download(0)

			    } else {
                    Logger.w(TAG, "Failed to retrieve last version.", e)
                    useCaseCallback?.onFailure(e)
                }
			}

			override fun onSuccess(log: DataLog?) {
                download(log?.lastVersion ?: 0)
			}
		})
    }

    override fun onDownloadFailed(e: Exception) {
        Logger.d(TAG, "Configuration download failed", e)
        useCaseCallback?.onFailure(e)
    }

    override fun onDownloadSuccess() {
        Logger.d(TAG, "Configuration download successful")
        // The response type is Void, so success is signalled with null.
        useCaseCallback?.onSuccess(null)
    }

    /**
     * If count is null, for example after a failed count request, only the config bundle is
     * downloaded.
     */
    private fun download(count: RefDataDownloadCount?) {
        val configDownloadTask = createConfigBundleDownloadTask()
        // The config bundle task is added first, so it is part of every run whatever the count.
        val apiDownloadManager = ApiDownloadManager.parallel()
            .callback(this)
            .add(configDownloadTask)

        if((count?.count ?: 0) > 0) {
            Logger.i(TAG,"Total Ref data value download count : ${count!!.count}")
        }

        // The dump is chosen only when the count strictly exceeds the threshold. Example: a count
        // of 5000 with a threshold of 3000 gives 2000 > 0, so the dump is chosen. A count of
        // exactly 3000 gives 0, so the table and value tasks are used instead.
        shouldDumpRefData = count != null && count.count - remoteConfigDataSource.refDataValueDumpThreshold > 0

        if (shouldDumpRefData) {
            Logger.i(TAG, "Ref data value count threshold reached. Downloading DB dump")
            // The shared RefDataOrmLiteDaoFactory instance is cleared whenever the dump path is
            // taken, before the dump task is queued.
            RefDataOrmLiteDaoFactory.INSTANCE = null

            apiDownloadManager.add(
                RefDataApiDownloadTaskFactory.instance.newRefDataDatabaseDumpTask(
                    sessionValuesDataSource,
                    applicationId,
                    notificationDataSource
                )
            )
        } else if(!shouldDumpRefData && (count?.count ?: 0) > 0) {
            val tableTask = RefDataApiDownloadTaskFactory.instance.newRefDataTableTask(
                remoteConfigDataSource
            )

            val valueTask =
                RefDataApiDownloadTaskFactory.instance.newRefDataValueTask(remoteConfigDataSource)

            apiDownloadManager
                .add(tableTask)
                .add(valueTask)
        }
        // Nothing is downloaded until start is called, after every task has been added.
        apiDownloadManager.start()
    }

    /**
     * This Int overload only fetches the count. The call download(null) resolves to the
     * RefDataDownloadCount? overload, because null cannot be an Int.
     */
    private fun download(lastVersion: Int) {
        // check value count
        webService.getRefDataValueDownloadCount(lastVersion, object : LoadDataCallback<RefDataDownloadCount> {
	        override fun onFailure(e: Exception) {
		        Logger.e(TAG, "Error checking ref data value download count", e)
                // A failed count check does not fail the use case. The run continues with just the
                // config bundle.
                download(null)
	        }

	        override fun onSuccess(count: RefDataDownloadCount?) {
		        download(count)

                // clear caches.
                TemplateLocalDataSource.clearCache()
                TemplateFieldLocalDataSource.clearCache()
                RefDataService.clearRefDataQueryCache()
	        }
        })
    }

    private fun getRefDataValueMaxVersion(callback: LoadDataCallback<DataLog>) {
        try {
            // A SQLiteException thrown synchronously here is caught and passed to
            // callback.onFailure. That is how it reaches the version-0 branch in executeUseCase.
            InjectionCore.provideDataLogDataSource(LocationAwareApplication.context)
                .findByDataType(DataLogDataSource.REF_DATA_VALUE_ENTITY_TYPE, callback)

        } catch (e: Exception) {
            callback.onFailure(e)
        }
    }

    private fun createConfigBundleDownloadTask(): ApiDownloadTask<*> {
        val configBundleDownloadRunnable = ConfigBundleDownloadRunnable(settingsDataSource, sessionValuesDataSource, webService)
        // The first runnable fetches the bundle and the second persists it through the listed
        // local data sources.
        val configBundleSaveDbRunnable = ConfigBundleSaveDbRunnable(
            taskScreenDataSource,
            taskStatusDataSource,
            serviceTypeDataSource,
            templateDataSource,
            serviceGroupDataSource,
            settingsDataSource,
            sessionValuesDataSource,
            passwordPolicyDataSource,
            webViewDataSource
        )

        val configBundleDownloadTask = ApiDownloadTask(configBundleDownloadRunnable, configBundleSaveDbRunnable)
        // The task is marked required only when no last config modified date has been stored yet.
        configBundleDownloadTask.isRequired = (settingsDataSource.lastConfigModifiedDate == null)

        return configBundleDownloadTask
    }

	companion object {
		private val TAG = ConfigDownloadUseCase::class.java.simpleName
	}
}
