/*
 * Event that forces an offline login, with an optional text cause.
 */
package com.cynovio.mpower.presentation.login.event

class ForceLoginOfflineEvent {

    var cause: String? = null

}
