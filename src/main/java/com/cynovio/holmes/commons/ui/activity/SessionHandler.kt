/*
 * Callers start, restart and end the session, and can read or force its expired flag.
 */
package com.cynovio.holmes.commons.ui.activity

/**
 * A user session that ends after a period of inactivity.
 */
interface SessionHandler {

    fun startSession()

    fun restart()

    fun endSession()

    fun isSessionExpired(): Boolean

    fun setSessionExpired(sessionExpired: Boolean)
}
