/*
 * Thin adapter from PermissionProvider to EasyPermissions, always acting on the one activity it
 * was built with.
 */
package com.cynovio.holmes.presentation

import android.Manifest
import android.app.Activity
import pub.devrel.easypermissions.EasyPermissions

/**
 * [PermissionProvider] over EasyPermissions; results go back to the activity's
 * EasyPermissions.PermissionCallbacks when it has them.
 */
class EasyPermissionProvider(private val activity: Activity) : PermissionProvider {

    override fun hasPermission(permission: String) = EasyPermissions.hasPermissions(activity, permission)

    /**
     * Storage writes use the same single-permission check.
     */
    override fun hasWriteStoragePermission() = hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)

    override fun requestPermissions(rationale: String, requestCode: Int, vararg permissions: String) =
        EasyPermissions.requestPermissions(activity, rationale, requestCode, *permissions)

    /**
     * Has to be called from the activity's own onRequestPermissionsResult so that the result is
     * routed back to that activity.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) =
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, activity)
}
