/*
 * Asks the web service whether a newer mobile config bundle exists and reports the answer as a
 * Boolean to the use case callback. The request carries the stored last config modified date. A
 * non-null bundle counts as an available update.
 */
package com.cynovio.holmes.domain.usecase.config

import com.cynovio.holmes.commons.data.source.LoadDataCallback
import com.cynovio.holmes.commons.usecase.UseCaseNoPayload
import com.cynovio.holmes.commons.usecase.UseCaseRequest
import com.cynovio.holmes.commons.usecase.UseCaseResponse
import com.cynovio.holmes.data.source.SettingsDataSource
import com.cynovio.holmes.data.source.remote.web.WebService
import com.cynovio.holmes.model.ConfigBundle

class CheckConfigUpdateUseCase(
	private val settingsDataSource: SettingsDataSource,
	private val webService: WebService
) : UseCaseNoPayload<UseCaseRequest<*>, UseCaseResponse<Boolean>>(), LoadDataCallback<ConfigBundle> {

	override fun executeUseCase() {
		webService.downloadConfigBundle("mobile", settingsDataSource.lastConfigModifiedDate, this)
	}

	override fun onFailure(e: Exception) {
		useCaseCallback?.onFailure(e)
	}

	override fun onSuccess(bundle: ConfigBundle?) {
		// A null bundle yields false but leaves isUpdateAvailable as it was. Only a non-null
		// bundle sets the flag to true.
		if (bundle != null) {
			settingsDataSource.isUpdateAvailable = true
			useCaseCallback?.onSuccess(UseCaseResponse<Boolean>(true))
		} else {
			useCaseCallback?.onSuccess(UseCaseResponse<Boolean>(false))
		}
	}
}
