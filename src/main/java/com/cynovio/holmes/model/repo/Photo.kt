/*
 * Stores an image's raw bytes in the photo table under a generated id.
 */
package com.cynovio.holmes.model.repo

import com.j256.ormlite.field.DataType
import com.j256.ormlite.field.DatabaseField
import com.j256.ormlite.table.DatabaseTable

@DatabaseTable(tableName = "photo")
class Photo {
    
    @DatabaseField(generatedId = true)
    var id: Int = 0
    
    /**
     * Has no column, so it is lost after a save and reload.
     */
    var fileName: String? = null
    
    @DatabaseField(dataType = DataType.BYTE_ARRAY)
    var imageBytes: ByteArray? = null
    
}
