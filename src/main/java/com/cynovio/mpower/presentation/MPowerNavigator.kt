/*
 * Routes login requests to LoginActivity, either plainly or with a version compatibility message.
 */
package com.cynovio.mpower.presentation

import android.content.Context
import android.content.Intent
import com.cynovio.holmes.util.Navigator
import com.cynovio.mpower.R
import com.cynovio.mpower.presentation.login.LoginActivity

class MPowerNavigator : Navigator {
    override fun createLoginIntent(context: Context): Intent {
        return LoginActivity.getDefaultIntent(context)
    }

    override fun showLoginScreen(context: Context, isDefaultFlow: Boolean) {
        // Passing false selects the message variant, which shows msg_all_version_compatibility on
        // the login screen.
        if (isDefaultFlow) {
            LoginActivity.startActivityFrom(context)
        } else {
            LoginActivity.startActivityWithMessage(context, R.string.msg_all_version_compatibility)
        }
    }
}
