/*
 * Data-access contract for TemplateFieldScreenSetting records keyed by Int, no extra methods.
 */
package com.cynovio.holmes.dao

import com.cynovio.holmes.model.TemplateFieldScreenSetting

interface TemplateFieldScreenSettingDao : DaoTemplate<TemplateFieldScreenSetting, Int>
