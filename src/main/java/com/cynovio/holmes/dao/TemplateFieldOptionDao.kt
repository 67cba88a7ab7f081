/*
 * Data-access contract for TemplateFieldOption records keyed by String, no extra methods.
 */
package com.cynovio.holmes.dao

import com.cynovio.holmes.model.TemplateFieldOption

interface TemplateFieldOptionDao : DaoTemplate<TemplateFieldOption, String>
