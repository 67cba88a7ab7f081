/*
 * Compares the app's version string with the server's version and stores the resulting app-compat
 * flags in the session values. The class is its own callback. executeUseCase parses the mobile
 * version and passes this to checkVersionUpdate, and the answer lands in onSuccess or onFailure,
 * which mark the web version as checked or not.
 */
package com.cynovio.holmes.domain.usecase.version

import com.cynovio.holmes.commons.data.source.LoadDataCallback
import com.cynovio.holmes.commons.logs.Logger
import com.cynovio.holmes.commons.usecase.UseCase
import com.cynovio.holmes.commons.usecase.UseCaseRequest
import com.cynovio.holmes.commons.usecase.UseCaseResponse
import com.cynovio.holmes.data.source.SessionValuesDataSource
import com.cynovio.holmes.data.source.remote.web.WebService
import com.cynovio.holmes.presentation.splash.model.AppCompatFlags
import com.cynovio.holmes.presentation.splash.model.VersionModel

class CheckVersionUseCase(
    private val webService: WebService,
    private val sessionValuesDataSource: SessionValuesDataSource
) : UseCase<UseCaseRequest<String>, UseCaseResponse<Boolean>>(), LoadDataCallback<VersionModel> {

    private val TAG = CheckVersionUseCase::class.java.simpleName

    var mobileVersion: VersionModel? = null

    override fun executeUseCase(requestValues: UseCaseRequest<String>) {
        Logger.d(TAG, "Checking API compatibility...")

        // Convert mobile version from string to VersionModel
        try {
            mobileVersion = VersionModel.convertToVersionModel(requestValues.requestValue)
        } catch (e: Exception) {
            // The server check still runs after a parse failure, so the callback can get a failure
            // and later a result. mobileVersion keeps its previous value, null on a first run,
            // whose major compares as 0.
            useCaseCallback?.onFailure(VersionCheckException())
            Logger.w(TAG, "Error converting APK version model")
        }

        // Fetch the server version to check against the mobile version
        webService.checkVersionUpdate(this)
    }

    override fun onSuccess(result: VersionModel?) {
        var compat: Int? = null
        // If server major version increases: set all compat flags
        if (result?.major ?: 0 > mobileVersion?.major ?: 0) {
            // A higher server major, with null majors counted as 0, sets compat to the sum of
            // every AppCompatFlags value: server 3 against mobile 2 lands here, while 2 against 2
            // uses the server's flags.
            compat = 0
            val values = AppCompatFlags.values()
            for (i: AppCompatFlags in values) {
                compat += i.flag
            }
        } else {
            // Otherwise use the flags reported by the server
            result?.let { compat = it.appCompatFlags }
        }
        // A null server result leaves compat null, so NONE's flag is stored while the device info
        // below records the text null.
        sessionValuesDataSource.appCompatFlags = compat ?: AppCompatFlags.NONE.flag

        // Analytics
        Logger.setDeviceInfo("app_compat", compat.toString())

        sessionValuesDataSource.isWebVersionChecked = true
        useCaseCallback?.onSuccess(null)
    }

    override fun onFailure(e: Exception) {
        sessionValuesDataSource.isWebVersionChecked = false
        useCaseCallback?.onFailure(e)
    }
}
