package com.cynovio.mpower.presentation.login.event

/**
 * Has no fields, so subscribers can tell it apart only by its type.
 */
class AuthSuccessEvent {

    // Event has no content, it signals that auth has completed successfully.
}
