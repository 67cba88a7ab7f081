/*
 * Declares how messages are downloaded, read, sent and purged through callbacks. The unread list,
 * the sent message and the delete result are typed as nullable.
 */
package com.cynovio.holmes.data.source

import com.cynovio.holmes.commons.data.source.LoadDataCallback
import com.cynovio.holmes.model.repo.Message

interface MessageDataSource {

    fun downloadUnreadMessages(callback: LoadDataCallback<List<Message>>)

    fun getAllUnreadMessage(callback: LoadDataCallback<List<Message>?>)

    fun sendMessage(message: Message, callback: LoadDataCallback<Message?>)

    fun deleteAllReadMessage(callback: LoadDataCallback<Void?>)
}
