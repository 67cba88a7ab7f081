/*
 * Builds a display model for a service group from a repository ServiceGroup and its ServiceTypes,
 * converting each type to a ServiceTypeViewModel and taking position from the group's sequence.
 */
package com.cynovio.holmes.presentation.servicetype.model

import com.cynovio.holmes.model.repo.ServiceGroup
import com.cynovio.holmes.model.repo.ServiceType

data class ServiceGroupViewModel(val name: String?,
                                 val serviceTypes: List<ServiceTypeViewModel>,
                                 val position: Int) {

    constructor(serviceGroup: ServiceGroup, serviceTypes: List<ServiceType>) : this(
            name = serviceGroup.name,
            serviceTypes = serviceTypes.map { ServiceTypeViewModel(it) },
            position = serviceGroup.sequence
    )

}
