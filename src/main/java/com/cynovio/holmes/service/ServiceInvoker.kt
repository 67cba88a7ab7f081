package com.cynovio.holmes.service

import android.content.Context

/**
 * Defines a service invocation.
 */
interface ServiceInvoker {

    /**
     * Starts this service.
     */
    fun startServiceFrom(context: Context)
}
