package unnamed

/**
 * Provider of actions for explicit navigation to other screens.
 */
interface RegistrationNavigator {
    /**
     * Each call opens a separate screen or external page.
     */
    fun showTermsAndConditions()
    fun showConfigDownloadScreen()
    fun showCormantWebsite()
    fun showPrivacyPolicyScreen()
}
