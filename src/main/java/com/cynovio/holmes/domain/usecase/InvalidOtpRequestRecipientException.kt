package com.cynovio.holmes.domain.usecase

/**
 * Reported when the configured OTP request recipient is missing or empty.
 */
class InvalidOtpRequestRecipientException : Exception()
