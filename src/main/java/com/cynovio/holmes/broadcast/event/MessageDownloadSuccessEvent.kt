/*
 * Interface exposing the list of Message objects an implementing event carries.
 */
package com.cynovio.holmes.broadcast.event

import com.cynovio.holmes.model.repo.Message

interface MessageDownloadSuccessEvent {
    val messages: List<Message>
}
