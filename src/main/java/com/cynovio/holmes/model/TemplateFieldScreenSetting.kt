/*
 * Group settings for one screen URL; the list starts empty.
 */
package com.cynovio.holmes.model

class TemplateFieldScreenSetting {
    var screenUrl: String? = null
    var groupSettings: MutableList<TemplateFieldGroupSetting> = mutableListOf()
}
