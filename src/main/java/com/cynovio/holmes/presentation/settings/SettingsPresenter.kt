/*
 * Drives the settings screen by choosing which update controls the view shows. On start it shows
 * the stored last-modified date, then either offers the update-now button at once when the data
 * source already flags an update, or runs the config check. A negative config result chains into
 * the ref-data check. Both checks end in showUpdateNowButton, which maps true, false and null
 * (failure) onto button and label visibility.
 */
package com.cynovio.holmes.presentation.settings

import com.cynovio.holmes.commons.usecase.UseCaseCallback
import com.cynovio.holmes.commons.usecase.UseCaseHandler
import com.cynovio.holmes.commons.usecase.UseCaseResponse
import com.cynovio.holmes.data.source.SettingsDataSource
import com.cynovio.holmes.domain.usecase.config.CheckConfigUpdateUseCase
import com.cynovio.holmes.domain.usecase.config.CheckRefDataUpdateUseCase

class SettingsPresenter(
        private val view: SettingsContract.View,
        private val navigator: SettingsContract.Navigator,
        private val settingsDataSource: SettingsDataSource,
        private val useCaseHandler: UseCaseHandler,
        private val checkConfigUpdateUseCase: CheckConfigUpdateUseCase,
        private val checkRefDataUpdateUseCase: CheckRefDataUpdateUseCase
) : SettingsContract.Presenter {

    companion object {

        private val TAG = SettingsPresenter::class.java.simpleName
    }

    init {
        // Registers with the view; until this runs, the fragment's presenter is null, so its
        // button clicks and start call do nothing.
        view.presenter = this
    }

    override fun start() {
        if (settingsDataSource.lastConfigModifiedDateUi != null) {
            view.setConfigBundleLastModifiedDate(settingsDataSource.lastConfigModifiedDateUi!!)
        }

        // A known pending update skips both network checks entirely.
        if (settingsDataSource.isUpdateAvailable) {
            view.showCheckForUpdatesButton(false)
            view.showUpdateNowButton(true)
        } else {
            checkConfigUpdates()
        }
    }

    override fun stop() {
        // do nothing
    }

    override fun checkForUpdates() {
        view.setButtonCheckingInProgressLabel()
        // Progress is shown only for user-triggered checks; the automatic check from start shows
        // none.
        view.showProgress(true)
        checkConfigUpdates()
    }

    override fun updateConfig() {
        navigator.showConfigDownload()
    }

    /**
     * Call config update check
     */
    private fun checkConfigUpdates() {
        useCaseHandler.execute(checkConfigUpdateUseCase, object : UseCaseCallback<UseCaseResponse<Boolean>> {
            override fun onSuccess(response: UseCaseResponse<Boolean>?) {
                view.showProgress(false)
                // Comparing with true treats a null response or null value as no config update, so
                // the ref-data check runs.
                if (response?.responseValue == true) {
                    showUpdateNowButton(true)
                } else {
                    // The ref-data check starts only from here, after the config check succeeds
                    // with no update, so the two never overlap.
                    checkRefDataUpdates()
                }
            }

            override fun onFailure(error: Exception) {
                // A config failure skips the ref-data check and goes straight to the retry state.
                showUpdateNowButton(null)
            }
        })
    }

    /**
     * Call ref data update check
     */
    private fun checkRefDataUpdates() {
        useCaseHandler.execute(checkRefDataUpdateUseCase, object : UseCaseCallback<UseCaseResponse<Boolean>> {
            override fun onSuccess(response: UseCaseResponse<Boolean>?) {
                // A null value here is handled like a failure.
                showUpdateNowButton(response?.responseValue)
            }

            override fun onFailure(error: Exception) {
                showUpdateNowButton(null)
            }
        })
    }

    /**
     * Update UI based on flag passed.
     */
    private fun showUpdateNowButton(showUpdateButton: Boolean?) {
        // Null restores the check button and hides progress so the user can retry. True or false
        // shows exactly one of the update-now button and the up-to-date label, e.g. false hides
        // the button and shows the label.
        if (showUpdateButton == null) {
            view.showCheckForUpdatesButton(true)
            view.showUpdateNowButton(false)
            view.showUpToDateLabel(false)
            view.showProgress(false)
        } else {
            view.showCheckForUpdatesButton(false)
            view.showUpdateNowButton(showUpdateButton)
            view.showUpToDateLabel(!showUpdateButton)
        }
    }
}
