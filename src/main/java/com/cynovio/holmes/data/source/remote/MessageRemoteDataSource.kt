/*
 * Forwards message sending and unread-message download to the WebService, passing the caller's
 * callback straight through. The unread-list and delete-read operations throw
 * NotImplementedException at once and never invoke the callback, so those must be served by
 * another MessageDataSource.
 */
package com.cynovio.holmes.data.source.remote

import com.cynovio.holmes.commons.data.source.LoadDataCallback
import com.cynovio.holmes.data.source.MessageDataSource
import com.cynovio.holmes.data.source.remote.web.WebService
import com.cynovio.holmes.model.repo.Message
import org.apache.commons.lang3.NotImplementedException

class MessageRemoteDataSource(private val webService: WebService) : MessageDataSource {

    override fun getAllUnreadMessage(callback: LoadDataCallback<List<Message>?>) {
        throw NotImplementedException("Retrieval of unread messages is not implemented remotely.")
    }

    override fun deleteAllReadMessage(callback: LoadDataCallback<Void?>) {
        throw NotImplementedException("Deletion of messages is not implemented remotely.")
    }

    override fun sendMessage(message: Message, callback: LoadDataCallback<Message?>) {
        // Casts the callback to the non-null type WebService expects; because generics are erased,
        // the cast does no runtime check.
        webService.sendMessage(message, callback as LoadDataCallback<Message>)
    }

    override fun downloadUnreadMessages(callback: LoadDataCallback<List<Message>>) {
        webService.downloadUnreadMessages(callback)
    }

}
