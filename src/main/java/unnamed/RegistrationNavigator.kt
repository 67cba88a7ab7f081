package unnamed

import app.registration.ExternalLinks

/**
 * Provider of actions for explicit navigation to other screens.
 */
interface RegistrationNavigator : ExternalLinks {
    fun showConfigDownloadScreen()
}
