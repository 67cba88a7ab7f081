/*
 * Adapts the password policy contract to the web service by handing a policy read straight to
 * WebService.downloadPasswordPolicy with the caller's callback. Whatever result or error comes
 * back reaches the caller only through that callback. The class keeps no state beyond the web
 * service reference and does no caching, conversion or checking of the AuthSetup.
 */
package com.cynovio.holmes.data.source.remote

import com.cynovio.holmes.commons.data.source.LoadDataCallback
import com.cynovio.holmes.data.source.PasswordPolicyDataSource
import com.cynovio.holmes.data.source.remote.web.WebService
import com.cynovio.holmes.model.view.AuthSetup

import org.apache.commons.lang3.NotImplementedException

/**
 * Remote side of the password policy. Only getPasswordPolicy reaches the web service; every other
 * member throws NotImplementedException, so callers must read policy values from another source.
 */
class PasswordPolicyRemoteDataSource(private val webService: WebService) : PasswordPolicyDataSource {

  /**
   * No work is done here: the callback object is passed through unchanged, so WebService decides
   * when and on which thread it is called.
   */
  override fun getPasswordPolicy(callback: LoadDataCallback<AuthSetup>) {
    webService.downloadPasswordPolicy(callback)
  }

  /**
   * Throws at once, so a save through this source never writes anything and never reaches the
   * server.
   */
  override fun save(authSetup: AuthSetup) {
    throw NotImplementedException("Saving of Password Policy is not yet supported remotely")
  }

  /**
   * Every property getter below throws on each read. Callers that read one must catch
   * UnsupportedOperationException, which this exception extends, or they fail at once.
   */
  override val purgePasswordRetentionInDays: Int get() {
    throw NotImplementedException("Retrieving of Password Retention is not yet supported remotely")
  }

  override val passwordMinimumLength: Int get() {
    throw NotImplementedException("Retrieving of Minimum Password length is not yet supported remotely")
  }

  override val passwordMaximumLength: Int get() {
    throw NotImplementedException("Retrieving of Maximum Password length is not yet supported remotely")
  }

  override val passwordMinimumNumericCharacters: Int get() {
    throw NotImplementedException("Retrieving of Minimum numeric characters in Password is not yet supported remotely")
  }

  override val passwordMinimumSpecialCharacters: Int get() {
    throw NotImplementedException("Retrieving of Minimum special characters in Password is not yet supported remotely")
  }

  override val passwordMinimumLowerCase: Int get() {
    throw NotImplementedException("Retrieving of Minimum lower case characters in Password is not yet supported remotely")
  }

  override val passwordMinimumUpperCase: Int get() {
    throw NotImplementedException("Retrieving of Minimum upper case characters in Password is not yet supported remotely")
  }
}
