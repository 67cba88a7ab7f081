/*
 * Hosts the forgot-password screen. It colours the status bar and attaches a single
 * ForgotPasswordFragment under a fixed tag. It then wires that fragment to a fresh
 * ForgotPasswordPresenter, which also gets this activity as its navigator. The user name comes in
 * as the intent extra that startActivityFrom sets and is passed to the presenter unchanged.
 */
package com.cynovio.mpower.presentation.forgotpassword

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import com.cynovio.holmes.commons.extensions.android.getColorCompat
import com.cynovio.holmes.commons.extensions.android.setStatusBarColorCompat
import com.cynovio.mpower.R
import com.cynovio.mpower.presentation.login.LoginActivity

class ForgotPasswordActivity : AppCompatActivity(), ForgotPasswordContract.Navigator {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_forgot_password)

        window.setStatusBarColorCompat(this.getColorCompat(R.color.primary_dark))

        // The fragment is reused after a configuration change; a new presenter is made on every
        // onCreate.
        val fragment = supportFragmentManager.findFragmentByTag(FRAGMENT) as? ForgotPasswordFragment
                ?: ForgotPasswordFragment().also {
                    // commit() is applied later, so the presenter built below attaches itself to
                    // the fragment before the new fragment's view is created and calls start.
                    supportFragmentManager.beginTransaction().add(R.id.forgot_password_container, it, FRAGMENT).commit()
                }

        val userName = intent.getStringExtra(EXTRA_USER_NAME)
        // The presenter is not stored here; its init block assigns it to the fragment's presenter
        // property, which keeps it referenced.
        ForgotPasswordPresenter(fragment, this, userName)
    }

    override fun showLoginScreen(messageId: Int) {
        LoginActivity.startActivityWithMessage(this, messageId)
    }

    companion object {
        private const val FRAGMENT: String = "com.cynovio.holmes.FORGOT_PASSWORD_FRAGMENT"
        private const val EXTRA_USER_NAME = "com.cynovio.holmes.EXTRA_USER_NAME"

        fun startActivityFrom(context: Context, userName: String) {
            val intent = Intent(context, ForgotPasswordActivity::class.java).apply {
                putExtra(EXTRA_USER_NAME, userName)
            }
            context.startActivity(intent)
        }
    }
}
