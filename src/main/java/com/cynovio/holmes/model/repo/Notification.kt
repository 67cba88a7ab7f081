/*
 * Maps one row of the notification table through ORMLite annotations, holding the text, type, read
 * state and target references of a notification; every field is nullable, so a row read back may
 * leave any of them unset.
 */
package com.cynovio.holmes.model.repo

import com.cynovio.holmes.model.NotificationType
import com.j256.ormlite.field.DatabaseField
import com.j256.ormlite.table.DatabaseTable

import java.util.Date

@DatabaseTable(tableName = "notification")
class Notification {
    
    @DatabaseField(generatedId = true)
    var id: Int? = null
    
    @DatabaseField
    var title: String? = null
    
    @DatabaseField
    var message: String? = null
    
    @DatabaseField
    var type: NotificationType? = null
    
    @DatabaseField
    var status: String? = null
    
    @DatabaseField
    var referenceId: String? = null
    
    @DatabaseField
    var screenId: String? = null
    
    @DatabaseField
    var isClickable: Boolean? = null
    
    @DatabaseField
    var hasRead: Boolean? = null
    
    @DatabaseField
    var dateCreated: Date? = null
    
    
}
