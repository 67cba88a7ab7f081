/*
 * Data-access contract for TemplateInfo records keyed by String, adding a latest-modified-date
 * query over spIds and bulk deletion.
 */
package com.cynovio.holmes.dao

import com.cynovio.holmes.model.repo.TemplateInfo
import java.sql.SQLException

interface TemplateInfoDao : DaoTemplate<TemplateInfo, String> {
    /**
     * The result is nullable, so callers must handle a missing date.
     */
    @Throws(SQLException::class)
    fun findLatestModifiedDate(spIds: List<String>): String?

    @Throws(SQLException::class)
    fun delete(infos: Collection<TemplateInfo>)
}
