/*
 * Holds a task id and a correlation id, both nullable and initially null.
 */
package com.cynovio.holmes.model

class AcknowledgeTask {
    var id: String? = null
    var correlationId: String? = null
}
