/*
 * Keeps session values in one named preferences file through the read and write helpers inherited
 * from HolmesPreferences. Each value has a property and a fluent setter that both write the same
 * key, so either path changes the same stored value. The companion keeps one shared instance, and
 * the context passed on the first call backs every later use.
 */
package com.cynovio.holmes.data.source.local.ireport

import android.content.Context
import com.cynovio.holmes.commons.util.HolmesPreferences
import com.cynovio.holmes.data.source.ireport.SessionValuesDataSource
import com.cynovio.holmes.presentation.LocationAwareApplication

class SessionLocalDataSource(context: Context) : HolmesPreferences(context), SessionValuesDataSource {

    /**
     * Reads fall back to the given default when nothing is stored. Assigning the property writes
     * the same key as setMobileNumber.
     */
    override var mobileNumber: String?
        get() = getStringPreference(PREFS_NAME_SESSION, PREFS_KEY_MOBILE_NUMBER, "")
        set(value) {
            saveStringPreference(PREFS_NAME_SESSION, PREFS_KEY_MOBILE_NUMBER, value)
        }

    override var password: String?
        get() = getStringPreference(PREFS_NAME_SESSION, PREFS_KEY_PASSWORD, "")
        set(value) {
            saveStringPreference(PREFS_NAME_SESSION, PREFS_KEY_PASSWORD, value)
        }

    override var userName: String?
        get() = getStringPreference(PREFS_NAME_SESSION, PREFS_KEY_USERNAME, "")
        set(value) {
            saveStringPreference(PREFS_NAME_SESSION, PREFS_KEY_USERNAME, value)
        }

    /**
     * Read-only here: it changes only through setIntroViewed, and reads false until that has run.
     */
    override val isIntroViewed: Boolean
        get() = getBooleanPreference(PREFS_NAME_SESSION, PREFS_KEY_INTRO_VIEWED, false)

    /**
     * Returns this, so setters can be chained, as in setIntroViewed(true).setUserName(name).
     */
    override fun setIntroViewed(introViewed: Boolean): SessionValuesDataSource =
            this.also {
                saveBooleanPreference(
                        PREFS_NAME_SESSION,
                        PREFS_KEY_INTRO_VIEWED,
                        introViewed
                )
            }

    override fun setMobileNumber(mobileNumber: String?): SessionValuesDataSource =
            this.also { saveStringPreference(PREFS_NAME_SESSION, PREFS_KEY_MOBILE_NUMBER, mobileNumber) }

    override fun setPassword(password: String?): SessionValuesDataSource =
            this.also { saveStringPreference(PREFS_NAME_SESSION, PREFS_KEY_PASSWORD, password) }

    override fun setUserName(userName: String?): SessionValuesDataSource =
            this.also { saveStringPreference(PREFS_NAME_SESSION, PREFS_KEY_USERNAME, userName) }

    companion object {

        /**
         * Every key lives in this one file, so renaming a name or key leaves earlier stored values
         * unreadable.
         */
        private val PREFS_NAME_SESSION = "com.cynovio.ireport.Session"
        private val PREFS_KEY_INTRO_VIEWED = "com.cynovio.ireport.INTRO_VIEWED"
        private val PREFS_KEY_MOBILE_NUMBER = "com.cynovio.ireport.MOBILE_NUMBER"
        private val PREFS_KEY_USERNAME = "com.cynovio.ireport.USER_NAME"
        private val PREFS_KEY_PASSWORD = "com.cynovio.ireport.PASSWORD"

        private var INSTANCE: SessionValuesDataSource? = null

        /**
         * Only the first call uses its context, and later calls return the cached instance.
         */
        fun getInstance(context: Context): SessionValuesDataSource =
                INSTANCE ?: SessionLocalDataSource(context).also { INSTANCE = it }

        /**
         * When nothing is cached, it builds the instance from LocationAwareApplication.context,
         * which must be set by then.
         */
        fun getInstance(): SessionValuesDataSource =
                INSTANCE ?: SessionLocalDataSource(LocationAwareApplication.context).also { INSTANCE = it }
    }
}
