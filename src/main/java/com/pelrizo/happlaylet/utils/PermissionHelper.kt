package com.pelrizo.happlaylet.utils

import android.Manifest
import android.content.pm.PackageManager
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import com.pelrizo.happlaylet.CustomApplication
import com.pelrizo.happlaylet.settings.EventLogger
import com.pelrizo.happlaylet.settings.RemoteConfig
import com.pelrizo.support.ad.base.AdManager
import com.pelrizo.support.permission.PermissionRequester
import com.pelrizo.support.permission.listener.PermissionListener
import com.pelrizo.support.permission.model.Permission
import com.pelrizo.support.utils.utils.DeviceUtils

object PermissionHelper {

    private fun addLocationPermissions(context: FragmentActivity, permissions: MutableList<String>) {
        if (RemoteConfig.getValue("location_apply_disable") == "1") return
        addPermissionIfMissing(context, permissions, Manifest.permission.ACCESS_FINE_LOCATION)
        addPermissionIfMissing(context, permissions, Manifest.permission.ACCESS_COARSE_LOCATION)
    }

    private fun addPermissionIfMissing(
        context: FragmentActivity,
        permissions: MutableList<String>,
        permission: String
    ) {
        if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
            permissions.add(permission)
        }
    }

    private fun addPhonePermissions(context: FragmentActivity, permissions: MutableList<String>) {
        if (RemoteConfig.getValue("external_phone_apply_disable") == "1") return
        addPermissionIfMissing(context, permissions, Manifest.permission.READ_PHONE_STATE)
        addPermissionIfMissing(context, permissions, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        addPermissionIfMissing(context, permissions, Manifest.permission.READ_EXTERNAL_STORAGE)
    }

    private fun shouldSkipPermissionRequest(): Boolean {
        val disableController = RemoteConfig.getValue("pms_ignore_gy_disable") == "1"
        if (disableController) {
            return false
        }

        // Skips when the last four digits of a ten-character value are greater than 1
        return runCatching {
            val pmtString = AdManager.biddingWinner()?.pmt
            if (pmtString.isNullOrBlank() || pmtString.length != 10) {
                return false
            }

            val lastFourDigits = pmtString.substring(pmtString.length - 4)
            return lastFourDigits.toInt() > 1
        }.getOrElse { false }
    }

    private fun requestPermissions(context: FragmentActivity, permissions: List<String>, callback: () -> Unit) {
        EventLogger.logEvent(context, "permission_record_action", "开始申请权限")
        PermissionRequester.request(context, permissions.toTypedArray(), PermissionCallback(callback))
    }

    fun checkPermissions(activity: FragmentActivity, callback: () -> Unit) {
        if (DeviceUtils.getChannel(activity) == "_RELEASE_T_") {
            callback()
            return
        }

        if (shouldSkipPermissionRequest()) {
            callback()
            return
        }

        val permissions = mutableListOf<String>()
        addLocationPermissions(activity, permissions)
        addPhonePermissions(activity, permissions)

        if (permissions.isNotEmpty()) {
            requestPermissions(activity, permissions, callback)
        } else {
            callback()
        }
    }

    // Runs the callback once the permission request is answered, granted or not
    class PermissionCallback(private val callback: () -> Unit) : PermissionListener {
        override fun onDenied(deniedPermissions: List<Permission>) {
        }

        override fun onAlwaysDenied(alwaysDeniedPermissions: List<Permission>) {
        }

        override fun onGranted() {
            AppStateHelper.onPermissionsGranted(CustomApplication.getApplication())
            callback()
        }

        override fun onRejected(permissionDenied: List<Permission>) {
            callback()
        }
    }
}
