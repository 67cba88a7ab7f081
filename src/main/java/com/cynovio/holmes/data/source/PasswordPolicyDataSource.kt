/*
 * Declares the password rules as read-only integers: the length bounds, the minimum count for each
 * character class and a retention period in days. It also declares saving an AuthSetup and
 * fetching the policy through a callback.
 */
package com.cynovio.holmes.data.source

import com.cynovio.holmes.commons.data.source.LoadDataCallback
import com.cynovio.holmes.model.view.AuthSetup

interface PasswordPolicyDataSource {

    val passwordMinimumLength: Int

    val passwordMaximumLength: Int

    val purgePasswordRetentionInDays: Int

    val passwordMinimumUpperCase: Int

    val passwordMinimumLowerCase: Int

    val passwordMinimumNumericCharacters: Int

    val passwordMinimumSpecialCharacters: Int

    fun save(authSetup: AuthSetup)

    fun getPasswordPolicy(callback: LoadDataCallback<AuthSetup>)
}
