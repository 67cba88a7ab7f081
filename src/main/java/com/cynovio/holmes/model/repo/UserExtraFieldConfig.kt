package com.cynovio.holmes.model.repo

/**
 * Holds a configuration's id and name, parsed from UserExtraField's JSON.
 */
class UserExtraFieldConfig {
    var id: String? = null
        private set
    var name: String? = null
        private set
}
