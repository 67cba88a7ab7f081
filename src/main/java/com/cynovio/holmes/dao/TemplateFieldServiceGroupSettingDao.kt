/*
 * Data-access contract for TemplateFieldGroupSetting records keyed by Int, no extra methods.
 */
package com.cynovio.holmes.dao

import com.cynovio.holmes.model.TemplateFieldGroupSetting

interface TemplateFieldServiceGroupSettingDao :
        DaoTemplate<TemplateFieldGroupSetting, Int>
