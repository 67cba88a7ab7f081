/*
 * OTP request body holding a phone number and an optional code that defaults to null.
 */
package com.cynovio.holmes.api.model

class MobileNumberOtpRequestModel(val phoneNumber: String, val code: String? = null)
