/*
 * Records one task status value with the time it applied.
 */
package com.cynovio.holmes.api.model

import java.util.Date

class UpdateTaskStatusLogModel(
    val taskStatus: String,
    val timestamp: Date
)
