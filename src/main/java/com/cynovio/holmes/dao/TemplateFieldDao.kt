/*
 * Data-access contract for TemplateField records keyed by String, adding multi-id lookup.
 */
package com.cynovio.holmes.dao

import com.cynovio.holmes.model.repo.TemplateField

interface TemplateFieldDao : DaoTemplate<TemplateField, String> {
    fun find(ids: List<String>): List<TemplateField>
}
