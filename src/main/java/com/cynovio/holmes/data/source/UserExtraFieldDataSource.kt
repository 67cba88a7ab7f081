/*
 * Declares one callback-based lookup that returns a list of user extra fields.
 */
package com.cynovio.holmes.data.source

import com.cynovio.holmes.commons.data.source.LoadDataCallback
import com.cynovio.holmes.model.repo.UserExtraField

interface UserExtraFieldDataSource {

    fun find(callback: LoadDataCallback<List<UserExtraField>>)
}
