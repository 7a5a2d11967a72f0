package com.pelrizo.support.permission

import android.app.Activity
import android.content.pm.PackageManager
import androidx.core.app.ActivityCompat
import com.pelrizo.support.permission.listener.PermissionListener
import com.pelrizo.support.permission.model.Permission

/**
 * Asks the system for runtime permissions; the answer reaches the activity's onRequestPermissionsResult, which
 * hands it to [PermissionHelper].
 */
object PermissionRequester {
    private val pending = HashMap<Int, PermissionListener>()
    /**
     * Codes count up and are never reused, so each answer finds its own listener.
     */
    private var nextCode = 0x5100

    fun request(activity: Activity, permissions: Array<String>, listener: PermissionListener) {
        val code = nextCode++
        pending[code] = listener
        ActivityCompat.requestPermissions(activity, permissions, code)
    }

    internal fun deliver(activity: Activity, requestCode: Int, permissions: Array<out String?>, grantResults: IntArray) {
        // Removed on delivery, so a listener answers at most once.
        val listener = pending.remove(requestCode) ?: return
        // A permission with no grant result counts as denied, such as when a request is cancelled
        // with empty results.
        val answers = permissions.mapIndexed { i, name ->
            Permission(name.orEmpty(), grantResults.getOrNull(i) == PackageManager.PERMISSION_GRANTED)
        }
        val denied = answers.filter { !it.granted }
        if (denied.isEmpty()) {
            listener.onGranted()
            return
        }
        listener.onDenied(denied)
        // Order: onDenied, then onAlwaysDenied for those with no rationale to show, then
        // onRejected with every denied permission.
        val always = denied.filter { !ActivityCompat.shouldShowRequestPermissionRationale(activity, it.name) }
        if (always.isNotEmpty()) listener.onAlwaysDenied(always)
        listener.onRejected(denied)
    }
}
