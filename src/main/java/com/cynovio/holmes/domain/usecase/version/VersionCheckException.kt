/*
 * Message-less failure reported when the app's version string cannot be parsed.
 */
package com.cynovio.holmes.domain.usecase.version

class VersionCheckException : Exception()
