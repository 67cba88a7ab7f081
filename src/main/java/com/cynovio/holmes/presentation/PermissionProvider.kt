/*
 * Declares the permission checks and requests that a screen must provide.
 * onRequestPermissionsResult receives the platform's answer to a requestPermissions call, matched
 * by requestCode.
 */
package com.cynovio.holmes.presentation

/**
 * Checks and asks for runtime permissions for a screen.
 */
interface PermissionProvider {
    fun hasPermission(permission: String): Boolean
    fun hasWriteStoragePermission(): Boolean
    fun requestPermissions(rationale: String, requestCode: Int, vararg permissions: String)
    fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray)
}
