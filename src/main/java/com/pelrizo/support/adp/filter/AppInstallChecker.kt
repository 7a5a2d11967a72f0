package com.pelrizo.support.adp.filter

import android.content.pm.PackageManager
import com.pelrizo.support.adp.AdpApp

object AppInstallChecker {
    /**
     * True when an app with package [pkg] is installed; a blank package is never installed.
     */
    fun isAppInstalled(pkg: String): Boolean {
        if (pkg.isBlank()) return false
        return try {
            // Flags 0 asks only whether the package exists. NameNotFoundException is the only
            // exception turned into false.
            AdpApp.app.packageManager.getPackageInfo(pkg, 0)
            true
        } catch (e: PackageManager.NameNotFoundException) {
            false
        }
    }
}
