/*
 * Keeps the password policy in the preferences file named by PREFS_NAME_PASSWORD_POLICY, one
 * integer per rule. save copies each rule from an AuthSetup into its own key, and each property
 * reads that key back. A property returns 0 when nothing has been saved under its key.
 * getPasswordPolicy throws, so a policy only gets here through save. The companion creates one
 * instance on first use and hands it out from then on.
 */
package com.cynovio.holmes.data.source.local

import com.cynovio.holmes.commons.data.source.LoadDataCallback
import com.cynovio.holmes.commons.util.HolmesPreferences
import com.cynovio.holmes.data.source.PasswordPolicyDataSource
import com.cynovio.holmes.model.view.AuthSetup
import com.cynovio.holmes.presentation.LocationAwareApplication
import org.apache.commons.lang3.NotImplementedException

/**
 * The superclass constructor takes its context from LocationAwareApplication.getContext(), so that
 * context must be available before the first instance is built.
 */
class PasswordPolicyLocalDataSource : HolmesPreferences(LocationAwareApplication.getContext()), PasswordPolicyDataSource {

    /**
     * Each access reads the preference again instead of caching it; an unset key yields 0, as do
     * the other rule properties.
     */
    override val passwordMaximumLength: Int get() {
        return getIntPreference(PREFS_NAME_PASSWORD_POLICY, PREFS_KEY_PASSWORD_MAX_LENGTH, 0)
    }

    override val passwordMinimumLength: Int get() {
        return getIntPreference(PREFS_NAME_PASSWORD_POLICY, PREFS_KEY_PASSWORD_MIN_LENGTH, 0)
    }

    override val passwordMinimumLowerCase: Int get() {
        return getIntPreference(PREFS_NAME_PASSWORD_POLICY, PREFS_KEY_PASSWORD_MIN_LOWERCASE, 0)
    }

    override val passwordMinimumNumericCharacters: Int get() {
        return getIntPreference(PREFS_NAME_PASSWORD_POLICY, PREFS_KEY_PASSWORD_MIN_NUMERIC, 0)
    }

    override val passwordMinimumSpecialCharacters: Int get() {
        return getIntPreference(PREFS_NAME_PASSWORD_POLICY, PREFS_KEY_PASSWORD_MIN_SPECIAL_CHAR, 0)
    }

    override val passwordMinimumUpperCase: Int get() {
        return getIntPreference(PREFS_NAME_PASSWORD_POLICY, PREFS_KEY_PASSWORD_MIN_UPPERCASE, 0)
    }

    /**
     * Throws at once without calling the callback; this class only stores and reads back a policy
     * given to save.
     */
    override fun getPasswordPolicy(callback: LoadDataCallback<AuthSetup>) {
        throw NotImplementedException("Retrieving of Password Policy is not supported locally.")
    }

    override val purgePasswordRetentionInDays: Int get() {
        return getIntPreference(PREFS_NAME_PASSWORD_POLICY, PREFS_KEY_PASSWORD_PURGE_RETENTION, 0)
    }

    /**
     * Writes all seven values with separate calls, one key per rule, so each property reads back
     * the matching AuthSetup field. Example: saving an AuthSetup whose passwordMinimumLength is 8
     * makes passwordMinimumLength return 8 afterwards.
     */
    override fun save(authSetup: AuthSetup) {
        saveIntPreference(PREFS_NAME_PASSWORD_POLICY, PREFS_KEY_PASSWORD_MAX_LENGTH, authSetup.passwordMaximumLength)
        saveIntPreference(PREFS_NAME_PASSWORD_POLICY, PREFS_KEY_PASSWORD_MIN_LENGTH, authSetup.passwordMinimumLength)
        saveIntPreference(PREFS_NAME_PASSWORD_POLICY, PREFS_KEY_PASSWORD_MIN_LOWERCASE, authSetup.passwordMinimumLowerCase)
        saveIntPreference(PREFS_NAME_PASSWORD_POLICY, PREFS_KEY_PASSWORD_MIN_NUMERIC, authSetup.passwordMinimumNumericCharacters)
        saveIntPreference(PREFS_NAME_PASSWORD_POLICY, PREFS_KEY_PASSWORD_MIN_SPECIAL_CHAR, authSetup.passwordMinimumSpecialCharacters)
        saveIntPreference(PREFS_NAME_PASSWORD_POLICY, PREFS_KEY_PASSWORD_MIN_UPPERCASE, authSetup.passwordMinimumUpperCase)
        saveIntPreference(PREFS_NAME_PASSWORD_POLICY, PREFS_KEY_PASSWORD_PURGE_RETENTION, authSetup.purgePasswordRetentionInDays)
    }

    companion object {
        /**
         * Backs instance; it stays null until instance is first read.
         */
        private var INSTANCE: PasswordPolicyDataSource? = null

        private val PREFS_NAME_PASSWORD_POLICY = "Password"

        private val PREFS_KEY_PASSWORD_MAX_LENGTH = "PasswordMaxLength"
        private val PREFS_KEY_PASSWORD_MIN_LENGTH = "PasswordMinLength"
        private val PREFS_KEY_PASSWORD_MIN_LOWERCASE = "PasswordMinLowercase"
        private val PREFS_KEY_PASSWORD_MIN_NUMERIC = "PasswordMinNumeric"
        private val PREFS_KEY_PASSWORD_MIN_SPECIAL_CHAR = "PasswordMinSpecialChar"
        private val PREFS_KEY_PASSWORD_MIN_UPPERCASE = "PasswordMinUppercase"
        private val PREFS_KEY_PASSWORD_PURGE_RETENTION = "PurgeRetentionDays"

        /**
         * Builds the object on the first read and returns that same object on every later read.
         */
        val instance: PasswordPolicyDataSource
            get() {
                if (INSTANCE == null) {
                    INSTANCE = PasswordPolicyLocalDataSource()
                }

                return INSTANCE!!
            }
    }
}
