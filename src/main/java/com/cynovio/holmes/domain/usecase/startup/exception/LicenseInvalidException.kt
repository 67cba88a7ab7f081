/*
 * Failure used when stored credentials are missing, carrying the given detail message.
 */
package com.cynovio.holmes.domain.usecase.startup.exception

class LicenseInvalidException(detailMessage: String) : Exception(detailMessage)
