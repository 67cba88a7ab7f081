/*
 * Single-callback interface whose implementers are told to continue through next().
 */
package com.cynovio.holmes.api.listener

interface RequestListenerCallback {
    fun next()
}
