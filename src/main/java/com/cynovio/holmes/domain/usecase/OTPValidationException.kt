/*
 * Plain exception subclass with no message, cause or extra fields.
 */
package com.cynovio.holmes.domain.usecase

class OTPValidationException : Exception()
