/*
 * Connects the about screen to the navigator. The constructor registers itself as the view's
 * presenter, and start asks the view to show the version and debug mode. Every click handler
 * forwards straight to the navigator, and stop does nothing.
 */
package com.cynovio.holmes.presentation.about

/**
 * Shows the version (a tap on it opens the licences) and sends the links to the navigator.
 */
class AboutPresenter(private val view: AboutContract.View,
                     private val navigator: AboutContract.Navigator) : AboutContract.Presenter {

    init {
        // Registration happens at construction, before start, so the view has its presenter from
        // the outset.
        view.presenter = this
    }

    override fun start() {
        view.showApplicationVersion()
        view.showDebugMode()
    }

    override fun stop() {
    }

    override fun appVersionClicked() = navigator.showLicenses()

    override fun showTermsAndConditions() = navigator.showTermsAndConditions()

    override fun showPowerformWebsite() = navigator.showPowerformWebsite()

    override fun showCormantWebsite() = navigator.showCormantWebsite()

    override fun showPrivacyPolicy() = navigator.showPrivacyPolicyScreen()
}
