/*
 * Interface exposing one Message, which implementations may leave null.
 */
package com.cynovio.holmes.broadcast.event

import com.cynovio.holmes.model.repo.Message

interface MessagingSendSuccessEvent {
    val message: Message?
}
