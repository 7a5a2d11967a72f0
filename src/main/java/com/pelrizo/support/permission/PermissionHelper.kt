package com.pelrizo.support.permission

import android.app.Activity

/**
 * The entry for the activities' onRequestPermissionsResult: hands the answer to the request that asked.
 */
object PermissionHelper {
    /**
     * An answer whose code PermissionRequester did not hand out is ignored.
     */
    fun onRequestPermissionsResult(activity: Activity, requestCode: Int, permissions: Array<out String?>, grantResults: IntArray) {
        PermissionRequester.deliver(activity, requestCode, permissions, grantResults)
    }
}
