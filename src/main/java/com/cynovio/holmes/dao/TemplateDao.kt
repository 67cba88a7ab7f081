/*
 * Reads templates keyed by String for a list of titles, returning either the templates or the
 * latest modified date as a nullable String.
 */
package com.cynovio.holmes.dao

import com.cynovio.holmes.model.repo.Template
import java.sql.SQLException

interface TemplateDao: DaoTemplate<Template, String> {
    @Throws(SQLException::class)
    fun findAll(titles: List<String>): List<Template>

    @Throws(SQLException::class)
    fun findLatestModifiedDate(titles: List<String>): String?

    fun callBatchTask(block: () -> Unit)
}
