/*
 * Declares login navigation: building the login intent, and showing the login screen with a
 * markAsLoggedOut flag.
 */
package com.cynovio.holmes.util

import android.content.Context
import android.content.Intent

/**
 * Container class for navigation functions.
 * Examples:
 *   login screen
 */
interface Navigator {

    fun createLoginIntent(context: Context): Intent

    fun showLoginScreen(context: Context, markAsLoggedOut: Boolean)
}
