package com.cynovio.holmes.service

import com.cynovio.holmes.commons.extensions.exception.messageOrClassname
import com.cynovio.holmes.commons.logs.Logger
import com.cynovio.holmes.dao.UserContactDao
import com.cynovio.holmes.model.repo.UserContact
import java.sql.SQLException

/**
 * Reads and replaces the locally stored user contacts through the user contact DAO, which exists
 * only while the base class can build a DAO factory. Database errors are logged and turned into
 * null or an empty list rather than thrown.
 */
class ContactService : HolmesService() {

    companion object {
        private val TAG = ContactService::class.java.simpleName
    }

    fun updateContacts(contacts: List<UserContact>) {
        var contactDao: UserContactDao? = null
        try {
            contactDao = daoFactory?.getUserContactDao()
            // All stored contacts are deleted before the new list is saved. If the save fails
            // after the delete, the table is left empty.
            contactDao?.delete()
            contactDao?.save(contacts)
        } catch (e: SQLException) {
            Logger.e(TAG, e.messageOrClassname(), e)
        }
    }

    fun getContactById(id: String): UserContact? {
        try {
            return daoFactory?.getUserContactDao()?.find(id)
        } catch (e: SQLException) {
            Logger.e(TAG, "Error finding contact with id $id", e)
        }
        return null
    }

    fun getContacts(): List<UserContact>? {
        try {
            // The list is empty both when no DAO factory exists and when the query fails. It is
            // never null, even though the return type allows it.
            return daoFactory?.getUserContactDao()?.findAll()?.toList() ?: emptyList()
        } catch (e: SQLException) {
            Logger.e(TAG, "Error finding contacts from DB", e)
        }
        return emptyList()
    }

    fun getUserName(id: String): String? {
        try {
            val userContact = getContactById(id)
            // The result is null when no contact has this id or the lookup failed.
            return userContact?.fullName
        } catch (e: Exception) {
            Logger.e(TAG, "Error retrieving user : $id", e)
        }
        return null
    }
}
