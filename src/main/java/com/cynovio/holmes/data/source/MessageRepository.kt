/*
 * Splits message operations between two sources given at construction. Downloading unread messages
 * and sending go to the remote source, while listing unread messages and deleting read ones use
 * the local source. Callbacks pass through unchanged.
 */
package com.cynovio.holmes.data.source

import com.cynovio.holmes.commons.data.source.LoadDataCallback
import com.cynovio.holmes.model.repo.Message

class MessageRepository private constructor(local: MessageDataSource, remote: MessageDataSource) : MessageDataSource {

    private val localDataSource = local
    private val remoteDataSource = remote

    companion object {

        /**
         * The constructor is private, so this is the only way to build one, and each call makes a
         * new repository.
         */
        fun getInstance(localDataSource: MessageDataSource, remoteDataSource: MessageDataSource): MessageRepository {
            return MessageRepository(localDataSource, remoteDataSource)
        }
    }

    override fun downloadUnreadMessages(callback: LoadDataCallback<List<Message>>) {
        remoteDataSource.downloadUnreadMessages(callback)
    }

    override fun getAllUnreadMessage(callback: LoadDataCallback<List<Message>?>) {
        localDataSource.getAllUnreadMessage(callback)
    }

    override fun sendMessage(message: Message, callback: LoadDataCallback<Message?>) {
        remoteDataSource.sendMessage(message, callback)
    }

    override fun deleteAllReadMessage(callback: LoadDataCallback<Void?>) {
        localDataSource.deleteAllReadMessage(callback)
    }
}
