/*
 * ORMLite row of a named URL whose integer id is set by the caller, not generated.
 */
package com.cynovio.holmes.model.repo

import com.j256.ormlite.field.DatabaseField
import com.j256.ormlite.table.DatabaseTable

@DatabaseTable(tableName = "webView")
class WebView {
    @DatabaseField(id = true)
    var id: Int = 0
    @DatabaseField
    var name: String? = null
    @DatabaseField
    var url: String? = null
}
