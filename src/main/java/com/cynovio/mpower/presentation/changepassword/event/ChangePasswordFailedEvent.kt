package com.cynovio.mpower.presentation.changepassword.event

/**
 * Represents an event while trying to change the password of a user on the ChangePasswordActivity
 */
interface ChangePasswordFailedEvent
