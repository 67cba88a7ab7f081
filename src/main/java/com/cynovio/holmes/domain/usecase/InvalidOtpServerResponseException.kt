package com.cynovio.holmes.domain.usecase

/**
 * Reported when the server returns no OTP response model.
 */
class InvalidOtpServerResponseException : Exception()
