/*
 * Declares the per-session values an implementation must hold: user, tenant, device and login
 * state, along with endpoint URLs, one-time-password data and foreground flags. Most members are
 * plain read-write properties. A few are derived in the interface itself from other members, so an
 * implementation stores only the underlying value.
 */
package com.cynovio.holmes.data.source

import android.location.Location
import java.util.Date

interface SessionValuesDataSource {

    var agentId: String?

    var agentName: String

    /**
     * Passing no timeout uses null, and the result may be null when no location is known.
     */
    fun getCurrentLocation(timeout: Long? = null): Location?

    fun setCurrentLocation(currentLocation: Location?)

    var deviceId: String?

    var deviceUniqueIdentifier: String?

    var firstName: String?

    var lastName: String?

    var fcmRegistrationId: String?

    var tenantKey: String

    var tenantName: String?

    var tenantId: String?

    var userKey: String?

    var baseUrl: String

    var lastUserName: String?

    var workflow: String

    var serviceGroupId: String?

    var lastPassword: String?

    var lastUnencryptedPassword: String

    var authUrl: String?

    var urlSuccess: String?

    val lastConfigModifiedDate: String?

    var appCompatFlags: Int

    var keyOtp: String?

    var otpRequestId: String?

    var isAgentGeolocationChecked: Boolean

    var isConfigUpdated: Boolean

    var isDismissedInternetConnectionMessage: Boolean

    var isFcmRegistrationSentToWeb: Boolean

    var isFreshInstall: Boolean

    var isLoggedIn: Boolean

    var isLoggedInOnline: Boolean

    var userMapEnabled: Boolean

    var isWebVersionChecked: Boolean

    var isWebViewEnabled: Boolean

    var isAppOnFocus: Boolean

    val supportsDeltaSync: Boolean

    /**
     * lastConfigModifiedDate is read-only here, so this Date-taking method is its only setter in
     * this interface, and it returns the source so calls can be chained.
     */
    fun setLastConfigModifiedDate(lastModifiedDate: Date?): SessionValuesDataSource

    /**
     * Always the negation of isAppOnFocus, so only that flag needs storing.
     */
    val isAppInBackground: Boolean
        get() = !isAppOnFocus

    val isAppInForeground: Boolean
        get() = isAppOnFocus

    /**
     * Mirrors isLoggedIn, so the two can never disagree.
     */
    val isLoggedOut: Boolean
        get() = !isLoggedIn

    var taskScreenId: String?

    var isMessagingEnabled: Boolean

    /**
     * The reset is a method of its own, separate from the settable
     * isDismissedInternetConnectionMessage property.
     */
    fun resetDismissedInternetConnectionMessage()
}
