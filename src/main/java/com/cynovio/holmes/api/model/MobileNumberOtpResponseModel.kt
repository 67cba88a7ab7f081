package com.cynovio.holmes.api.model

/**
 * expiresIn is 0 when the response leaves it out.
 */
class MobileNumberOtpResponseModel(val expiresIn: Int = 0) //expiration period, defaults to 0.
