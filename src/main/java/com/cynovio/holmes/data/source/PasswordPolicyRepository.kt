/*
 * Serves password-policy values from the local source and fetches the policy from the remote
 * source. Each property getter reads the local source on every access instead of keeping a copy,
 * so values reflect what was last stored locally. save also writes only locally. Nothing here
 * copies a fetched policy into the local source, so a caller must pass the remote result to save
 * before the properties change.
 */
package com.cynovio.holmes.data.source

import com.cynovio.holmes.commons.data.source.LoadDataCallback
import com.cynovio.holmes.model.view.AuthSetup

class PasswordPolicyRepository private constructor(private val localDataSource: PasswordPolicyDataSource,
                                                   private val remoteDataSource: PasswordPolicyDataSource)
    : PasswordPolicyDataSource {

    override val passwordMinimumLength: Int
        get() = localDataSource.passwordMinimumLength

    override val passwordMaximumLength: Int
        get() = localDataSource.passwordMaximumLength

    override val purgePasswordRetentionInDays: Int
        get() = localDataSource.purgePasswordRetentionInDays

    override val passwordMinimumUpperCase: Int
        get() = localDataSource.passwordMinimumUpperCase

    override val passwordMinimumLowerCase: Int
        get() = localDataSource.passwordMinimumLowerCase

    override val passwordMinimumNumericCharacters: Int
        get() = localDataSource.passwordMinimumNumericCharacters

    override val passwordMinimumSpecialCharacters: Int
        get() = localDataSource.passwordMinimumSpecialCharacters

    override fun save(authSetup: AuthSetup) {
        localDataSource.save(authSetup)
    }

    /**
     * This is the only call that reaches the remote source.
     */
    override fun getPasswordPolicy(callback: LoadDataCallback<AuthSetup>) {
        remoteDataSource.getPasswordPolicy(callback)
    }

    companion object {

        fun getInstance(localDataSource: PasswordPolicyDataSource,
                        remoteDataSource: PasswordPolicyDataSource): PasswordPolicyRepository {
            return PasswordPolicyRepository(localDataSource, remoteDataSource)
        }
    }
}
