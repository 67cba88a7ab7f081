package com.cynovio.mpower.presentation.registration.event

/** Event to indicate that the OTP request was successful  */
interface OTPRequestSuccessEvent
