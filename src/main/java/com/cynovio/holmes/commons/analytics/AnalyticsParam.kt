/*
 * Lists analytics parameter keys, and each constant holds the string used as its parameter name.
 */
package com.cynovio.holmes.commons.analytics

enum class AnalyticsParam(val eventParam: String) {
    TENANT("tenant_id"),
    GPS_ENABLED("gs_enabled"),
    URL("requested_url"),
    NETWORK_CONNECTION_TYPE("network_connection_type"),
    IS_ONLINE("is_online"),
    ERROR_MESSAGE("error_message"),
    IS_SUCCESS("is_success")
}
