/*
 * Wraps the message DAO from the shared daoFactory with lookups of conversations and unread
 * messages, deletes and saves, and marking as read. Each call fetches the DAO anew, and the
 * safe-call chain makes it a no-op, or a null result, when daoFactory yields nothing. The read
 * methods either pass SQLException on to the caller or log it and fall back to an empty list.
 * markAllMessagesAsRead builds on the class's own delete and save.
 */
package com.cynovio.holmes.service

import com.cynovio.holmes.commons.extensions.exception.messageOrClassname
import com.cynovio.holmes.commons.logs.Logger
import com.cynovio.holmes.commons.util.collection.CollectionUtil
import com.cynovio.holmes.model.repo.Message

import java.sql.SQLException
import java.util.Collections

class MessageService : HolmesService() {
    @Throws(SQLException::class)
    fun delete(message: Message) {
        daoFactory?.getMessageDao()?.delete(message)
    }

    @Throws(SQLException::class)
    fun getMessages(selectedContactId: String): List<Message>? {
        val messageDao = daoFactory?.getMessageDao()
        // A blank id such as "" or "  " skips the query and returns an empty list.
        if (selectedContactId.isNotBlank()) {
            return messageDao?.getConversation(selectedContactId)
        }
        return Collections.EMPTY_LIST as MutableList<Message>
    }

    fun getUnreadMessages(): List<Message>? {
        val messageDao = daoFactory?.getMessageDao()
        try {
            // A SQLException is logged and the method returns an empty list, so the caller cannot
            // tell a failure from no unread messages.
            return messageDao?.getUnreadConversation()
        } catch (e: SQLException) {
            Logger.e(TAG, "Error loading unread messages.", e)
        }
        return emptyList()
    }

    val unreadMessagesCount: Int
        get() {
            // Runs the full unread query on each read and counts the rows; null becomes 0.
            return getUnreadMessages()?.size ?: 0
        }

    /**
     * Compares every fromId with the first message's fromId and stops at the first mismatch:
     * fromIds 7, 7, 9 give true. Lists of zero or one message give false.
     */
    fun isMessagesFromMultipleSender(unReadMessages: List<Message>): Boolean {
        var isMultipleSender = false
        if (unReadMessages.size > 1) {
            val id = CollectionUtil.getFirst(unReadMessages)?.fromId
            for (m in unReadMessages) {
                if (m.fromId != id) {
                    isMultipleSender = true
                    break
                }
            }
        }
        return isMultipleSender
    }

    fun markAllMessagesAsRead(messages: List<Message>) {
        try {
            for (message in messages) {
                // Only an explicit false is changed; a null read flag is left alone.
                if (message.read == false) {
                    message.read = true
                    // The row is deleted and then saved again with read set to true. The first
                    // SQLException ends the whole loop, so earlier messages stay updated and later
                    // ones are left unread.
                    delete(message)
                    save(message)
                }
            }
        } catch (e: SQLException) {
            Logger.e(TAG, "Unable to mark message as read ", e)
        }

    }

    @Throws(SQLException::class)
    fun save(message: Message) {
        daoFactory?.getMessageDao()?.save(message)
    }

    fun saveBatch(messages: List<Message>) {
        val daoFactory = daoFactory
        val messageDao = daoFactory?.getMessageDao()
        try {
            // The whole list goes to the DAO in a single call; a SQLException is logged, not
            // rethrown.
            messageDao?.save(messages)
        } catch (e: SQLException) {
            Logger.e(TAG, e.messageOrClassname(), e)
        }
    }

    fun getUnreadMessages(selectedContactId: String): List<Message>? {
        val messageDao = daoFactory?.getMessageDao()
        try {
            // Same fallback as the parameterless overload: on error, an empty list.
            return messageDao?.getUnreadConversation(selectedContactId)
        } catch (e: SQLException) {
            Logger.e(TAG, "Error loading unread messages.", e)
        }

        return emptyList()
    }

    companion object {
        private val TAG = MessageService::class.java.simpleName
    }
}
