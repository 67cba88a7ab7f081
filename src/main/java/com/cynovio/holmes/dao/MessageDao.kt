/*
 * Extends DaoTemplate for Message keyed by Int. It adds bulk deletion, a nullable latest-date
 * query, and conversation queries either overall or by name.
 */
package com.cynovio.holmes.dao

import com.cynovio.holmes.model.repo.Message
import java.sql.SQLException
import java.util.Date

interface MessageDao: DaoTemplate<Message, Int> {
    @Throws(SQLException::class)
    fun deleteAllRead()
    @Throws(SQLException::class)
    fun findLatestModifiedDate(): Date?
    @Throws(SQLException::class)
    fun getAllUnreadConversation(): List<Message>
    @Throws(SQLException::class)
    fun getConversation(name: String): List<Message>
    /**
     * Unlike the named overload, this declares no SQLException, so Java callers need not handle
     * one.
     */
    fun getUnreadConversation(): List<Message>
    @Throws(SQLException::class)
    fun getUnreadConversation(name: String): List<Message>
}
