/*
 * Bundles one configuration snapshot: its last-modified date, the setup, and lists of service
 * types, groups, task statuses, templates, screens and web views. Each property is a val
 * initialized to null and never assigned in this class, so values can arrive only through
 * reflective deserialization; callers must handle null for each list.
 */
package com.cynovio.holmes.model

import com.cynovio.holmes.model.repo.ServiceGroup
import com.cynovio.holmes.model.repo.ServiceType
import com.cynovio.holmes.model.repo.TaskScreen
import com.cynovio.holmes.model.repo.TaskStatus
import com.cynovio.holmes.model.repo.Template
import com.cynovio.holmes.model.repo.WebView
import java.util.Date

class ConfigBundle {
    /**
     * Nullable, so code comparing snapshots by this date must allow for its absence.
     */
    val lastModified: Date? = null
    val setup: Setup? = null
    val serviceTypes: List<ServiceType>? = null
    val serviceGroups: List<ServiceGroup>? = null
    val taskStatuses: List<TaskStatus>? = null
    val templates: List<Template>? = null
    val taskScreens: List<TaskScreen>? = null
    val webViews: List<WebView>? = null
}
