/*
 * Sends the user to number registration, carrying the stored mobile number as an intent extra.
 */
package com.cynovio.mpower.presentation

import android.content.Context
import android.content.Intent
import com.cynovio.holmes.data.source.local.ireport.SessionLocalDataSource
import com.cynovio.holmes.util.Navigator
import presentation.register.NumberRegistrationActivity

class IReportNavigator : Navigator {
    override fun createLoginIntent(context: Context): Intent {
        // Throws if the session holds no mobile number.
        val phone = SessionLocalDataSource.getInstance().mobileNumber!!
        val intent = Intent(context, NumberRegistrationActivity::class.java)
        intent.putExtra("com.cynovio.ireport.EXTRA_PHONE_NUMBER", phone)
        return intent
    }

    /**
     * isExpired is ignored; every call opens the same screen.
     */
    override fun showLoginScreen(context: Context, isExpired: Boolean) {
        context.startActivity(createLoginIntent(context))
    }
}
