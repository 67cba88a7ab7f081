/*
 * Checks a candidate password against an AuthSetup policy: length bounds, minimum counts of lower
 * case, upper case, digit and non-word characters, reuse of the session's last password, and
 * agreement with a confirmation. Each check is a separate method returning a Boolean, so callers
 * run whichever rules they need and combine the results. The four complexity checks ask the inner
 * ComplexityBuilder for a regex built from the policy minimum and the password_regex_group string
 * resource, then require the whole password to match it.
 */
package com.cynovio.mpower.presentation.changepassword

import android.content.Context
import android.text.TextUtils
import com.cynovio.holmes.data.source.SessionValuesDataSource
import com.cynovio.holmes.model.view.AuthSetup
import com.cynovio.holmes.util.InjectionCore
import com.cynovio.mpower.R
import java.text.MessageFormat
import java.util.regex.Pattern

class PasswordValidator(private val context: Context, private val passwordPolicy: AuthSetup) {
    private val sessionPreferences: SessionValuesDataSource = InjectionCore.provideSessionValuesDataSource()
    var complexityBuilder: ComplexityBuilder

    init {
        complexityBuilder = ComplexityBuilder()
    }

    /**
     * Both length bounds are inclusive: with a maximum of 12, a 12 character password passes.
     */
    fun isMaximumCharSatisfied(password: String): Boolean {
        return password.length <= passwordPolicy.passwordMaximumLength
    }

    fun isMinimumCharSatisfied(password: String): Boolean {
        return password.length >= passwordPolicy.passwordMinimumLength
    }

    fun isMinimumLowerCaseSatisfied(password: String): Boolean {
        // An empty password fails this and the other complexity checks even when the policy
        // minimum is zero. A non-empty one passes when the builder returns an empty pattern,
        // meaning no minimum applies.
        return if (password.isNotEmpty()) {
            val caseRegEx = complexityBuilder
                    .buildLowerCaseCharPattern(passwordPolicy.passwordMinimumLowerCase)
            caseRegEx.isEmpty() || Pattern.compile(caseRegEx).matcher(password).matches()
        } else {
            false
        }
    }

    fun isMinimumNumericSatisfied(password: String): Boolean {
        return if (password.isNotEmpty()) {
            val numReg = complexityBuilder
                    .buildNumericCharPattern(passwordPolicy.passwordMinimumNumericCharacters)
            numReg.isEmpty() || Pattern.compile(numReg).matcher(password).matches()
        } else {
            false
        }
    }

    fun isMinimumSpecialCharSatisfied(password: String): Boolean {
        return if (password.isNotEmpty()) {
            val specialReg = complexityBuilder
                    .buildSpecialCharRegExPattern(passwordPolicy.passwordMinimumSpecialCharacters)
            specialReg.isEmpty() || Pattern.compile(specialReg).matcher(password).matches()
        } else {
            false
        }
    }

    fun isMinimumUpperCaseSatisfied(password: String): Boolean {
        return if (password.isNotEmpty()) {
            val upReg = complexityBuilder
                    .buildUpperCaseCharPattern(passwordPolicy.passwordMinimumUpperCase)
            upReg.isEmpty() || Pattern.compile(upReg).matcher(password).matches()
        } else {
            false
        }
    }

    /**
     * TextUtils.equals compares by content and tolerates a null lastPassword, which gives false
     * for any password.
     */
    fun isNewPasswordAlreadyUsed(password: String): Boolean {
        return TextUtils.equals(password, sessionPreferences.lastPassword)
    }

    fun isNewPasswordAndConfirmPasswordMatch(newPassword: String, confirmPassword: String): Boolean {
        return newPassword == confirmPassword
    }

    fun matchPasswords(password: String, confirmPassword: String): Boolean {
        return password.contentEquals(confirmPassword)
    }

    /**
     * Inner so it can read resources from the outer validator's context; the group pattern is read
     * once, when the builder is created.
     */
    inner class ComplexityBuilder {

        private val lowerCase = "[a-z]"
        private val numericChar = "[\\d]"
        private val specialChar = "[\\W]"
        private val upperCase = "[A-Z]"

        private val groupPattern: String = context.resources.getString(R.string.password_regex_group)

        /**
         * For a minimum of 3, the quantifier argument is {3,}, passed with [a-z] into the resource
         * format; a minimum of zero or below returns an empty string.
         */
        fun buildLowerCaseCharPattern(minimum: Int): String =
                if (minimum > 0) MessageFormat.format(groupPattern, lowerCase, "{$minimum,}")
                else ""

        fun buildNumericCharPattern(minimum: Int): String =
                if (minimum > 0) MessageFormat.format(groupPattern, numericChar, "{$minimum,}")
                else ""

        fun buildSpecialCharRegExPattern(minimum: Int): String =
                if (minimum > 0) MessageFormat.format(groupPattern, specialChar, "{$minimum,}")
                else ""

        fun buildUpperCaseCharPattern(minimum: Int): String =
                if (minimum > 0) MessageFormat.format(groupPattern, upperCase, "{$minimum,}")
                else ""
    }

    companion object {
        private const val DEFAULT_LENGTH = 99
    }
}
