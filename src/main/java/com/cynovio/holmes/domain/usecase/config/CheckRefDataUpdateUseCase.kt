/*
 * Reports whether reference data values are waiting to be downloaded, in two asynchronous steps.
 * First it reads the locally recorded last version for the ref data value entity type from the
 * data log. Then it asks the web service how many values exist beyond that version. A positive
 * count gives true and zero or less gives false. A failure at either step, including a null count,
 * is passed to the use case callback.
 */
package com.cynovio.holmes.domain.usecase.config

import com.cynovio.holmes.api.model.RefDataDownloadCount
import com.cynovio.holmes.commons.data.source.LoadDataCallback
import com.cynovio.holmes.commons.logs.Logger
import com.cynovio.holmes.commons.usecase.UseCaseNoPayload
import com.cynovio.holmes.commons.usecase.UseCaseRequest
import com.cynovio.holmes.commons.usecase.UseCaseResponse
import com.cynovio.holmes.data.source.DataLogDataSource
import com.cynovio.holmes.data.source.remote.web.WebService
import com.cynovio.holmes.model.repo.refdata.DataLog
import com.cynovio.holmes.presentation.LocationAwareApplication
import com.cynovio.holmes.util.InjectionCore

class CheckRefDataUpdateUseCase(private val webService: WebService) : UseCaseNoPayload<UseCaseRequest<*>, UseCaseResponse<Boolean>>() {

    private fun getRefDataValueDownloadCount(lastVersion: Int) {

        // The callback runs when the web service answers, so the result reaches useCaseCallback
        // asynchronously.
        webService.getRefDataValueDownloadCount(lastVersion, object: LoadDataCallback<RefDataDownloadCount> {

            override fun onFailure(e: Exception) {
                Logger.e(TAG, "Error checking ref data value download count", e)
                useCaseCallback?.onFailure(e)
            }

            override fun onSuccess(count: RefDataDownloadCount?) {
                // A missing count body is treated as an error, so the caller receives onFailure
                // with a bare Exception rather than a false result.
                if(count == null) {
                    onFailure(Exception())
                    return
                }

                if(count.count > 0) {
                    useCaseCallback?.onSuccess(UseCaseResponse<Boolean>(true))

                } else {
                    useCaseCallback?.onSuccess(UseCaseResponse<Boolean>(false))
                }
            }
        })
    }

    private fun getRefDataValueMaxVersion(callback: LoadDataCallback<DataLog>) {
        try {
            // Exceptions thrown while obtaining or querying the data source are routed to the same
            // callback. The caller therefore sees a single failure path.
            InjectionCore.provideDataLogDataSource(LocationAwareApplication.context)
                .findByDataType(DataLogDataSource.REF_DATA_VALUE_ENTITY_TYPE, callback)

        } catch (e: Exception) {
            callback.onFailure(e)
        }
    }

    override fun executeUseCase() {
        getRefDataValueMaxVersion(object: LoadDataCallback<DataLog> {
            override fun onFailure(e: Exception) {
                Logger.w(TAG, "Failed to retrieve last version.", e)
                useCaseCallback?.onFailure(e)
            }

            override fun onSuccess(log: DataLog?) {
                // With no data log row, or a null one, the count is requested from version 0,
                // which asks for every value.
                getRefDataValueDownloadCount(log?.lastVersion ?: 0)
            }
        })
    }

    companion object {
        private val TAG = CheckRefDataUpdateUseCase::class.java.simpleName
    }
}
