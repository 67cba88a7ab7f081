/*
 * Flattens a repository ServiceType into display fields; the group colour and group name stay null
 * when the type has no group, while the id is copied as is.
 */
package com.cynovio.holmes.presentation.servicetype.model

import com.cynovio.holmes.model.repo.ServiceType

data class ServiceTypeViewModel(val id: String,
                                val name: String?,
                                val groupColor: String?,
                                val groupName: String?) {
    constructor(serviceType: ServiceType) : this(
            id = serviceType.id,
            name = serviceType.name,
            groupColor = serviceType.group?.backgroundColor,
            groupName = serviceType.group?.name
    )
}
