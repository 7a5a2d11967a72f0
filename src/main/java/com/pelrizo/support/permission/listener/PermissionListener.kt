package com.pelrizo.support.permission.listener

import com.pelrizo.support.permission.model.Permission

/**
 * The answer to a permission request: [onGranted] when all were granted, else [onDenied] with the refused ones,
 * [onAlwaysDenied] with those refused for good ("don't ask again") and [onRejected] with all of the refused.
 */
interface PermissionListener {
    fun onGranted()

    fun onDenied(deniedPermissions: List<Permission>)

    /**
     * A request for these shows no system prompt any more; only the app's settings screen can
     * grant them.
     */
    fun onAlwaysDenied(alwaysDeniedPermissions: List<Permission>)

    fun onRejected(permissionDenied: List<Permission>)
}
