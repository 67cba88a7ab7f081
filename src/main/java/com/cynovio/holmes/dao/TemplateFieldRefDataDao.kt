/*
 * Data-access contract for TemplateFieldRefData records keyed by String, no extra methods.
 */
package com.cynovio.holmes.dao

import com.cynovio.holmes.model.repo.TemplateFieldRefData

interface TemplateFieldRefDataDao : DaoTemplate<TemplateFieldRefData, String>
