/*
 * RegistrationPresenterImpl passes the number screen's three link taps to these methods, one call
 * each.
 */
package app.registration

/**
 * The terms, privacy policy and website links of the registration screens.
 */
interface ExternalLinks {
    fun showTermsAndConditions()
    fun showCormantWebsite()
    fun showPrivacyPolicyScreen()
}
