package com.pelrizo.happlaylet.utils

import android.content.Context
import android.content.pm.PackageManager
import com.google.gson.Gson
import com.pelrizo.happlaylet.CustomApplication
import com.pelrizo.happlaylet.drama.ApiService
import com.pelrizo.support.data.ServiceFactory

/**
 * The apps on this device: checks for one, and the list sent to the server.
 */
object AppListUploader {
    /**
     * Sends the packages of the installed apps (AppInfoCollector) to the server; runs on the caller's thread.
     */
    fun syncAppList() {
        // The list is cached in AppInfoCollector, so later calls in this process send the same
        // packages until its release runs.
        val packages = AppInfoCollector.collect(CustomApplication.getApplication())
        // Any failure, whether building the request or sending it, is swallowed and the answer is
        // ignored. execute() blocks the calling thread.
        runCatching { ServiceFactory.create(ApiService::class.java).uploadAppList(Gson().toJson(packages)).execute() }
    }

    /**
     * Flags 0 only checks that the package is there. NameNotFoundException is the "not installed"
     * answer.
     */
    fun isAppInstalled(context: Context, packageName: String): Boolean = try {
        context.packageManager.getPackageInfo(packageName, 0)
        true
    } catch (e: PackageManager.NameNotFoundException) {
        false
    }
}

/**
 * The installed apps' packages, kept from the last collection until [release].
 */
object AppInfoCollector {
    /**
     * Volatile so a reset by release is seen by other threads. Two first calls at once may each
     * query the package manager, and either result is kept.
     */
    @Volatile
    private var packages: List<String>? = null

    /**
     * An empty list is cached too, because only null means "not collected yet".
     */
    fun collect(context: Context): List<String> =
        packages ?: context.packageManager.getInstalledPackages(0).map { it.packageName }.also { packages = it }

    fun release() {
        packages = null
    }
}
