/*
 * Answers message requests from the local store: it clears read messages and lists unread
 * conversations through MessageDao. The download and send operations throw NotImplementedException
 * here.
 */
package com.cynovio.holmes.data.source.local

import com.cynovio.holmes.commons.data.source.LoadDataCallback
import com.cynovio.holmes.dao.MessageDao
import com.cynovio.holmes.data.source.MessageDataSource
import com.cynovio.holmes.model.repo.Message
import org.apache.commons.lang3.NotImplementedException
import java.sql.SQLException

class MessageLocalDataSource(private val messageDao: MessageDao) : MessageDataSource {
    /**
     * Any exception from the delete is reported through onFailure; success carries a null value.
     */
    override fun deleteAllReadMessage(callback: LoadDataCallback<Void?>) {
        try {
            messageDao.deleteAllRead()
            callback.onSuccess(null)
        }catch (e: Exception){
            callback.onFailure(e)
        }

    }

    /**
     * Throws at once without touching the callback, so a caller gets the exception itself rather
     * than a failure callback.
     */
    override fun downloadUnreadMessages(callback: LoadDataCallback<List<Message>>) {
        throw NotImplementedException("Method downloadUnreadMessages is only available for remote use.")
    }

    /**
     * Only a SQLException becomes onFailure; other exceptions reach the caller.
     */
    override fun getAllUnreadMessage(callback: LoadDataCallback<List<Message>?>) {
        try {
            callback.onSuccess(messageDao.getAllUnreadConversation())
        } catch (e: SQLException) {
            callback.onFailure(e)
        }
    }

    override fun sendMessage(message: Message, callback: LoadDataCallback<Message?>) {
        throw NotImplementedException("Sending of messages is not available locally.")
    }
}
