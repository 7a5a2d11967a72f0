package com.pelrizo.happlaylet.utils

import android.app.Activity
import android.app.Application
import android.content.Context
import android.util.Log
import com.pelrizo.support.utils.utils.DebugFlags
import com.pelrizo.support.utils.utils.DeviceUtils
import java.util.UUID
import java.util.concurrent.Executors

/**
 * Told of the start screen; nothing in the app reads the live activities, so none are kept.
 */
object ActivityStack {
    /**
     * Stores nothing; the call has no effect.
     */
    fun add(activity: Activity) {}
}

/**
 * The first step of the SDK set-up: the channel this copy of the app came from.
 */
object AppInitHelper {
    fun init(application: Application) {
        ChannelUtils.resolveChannel(application)
    }
}

/**
 * The device id sent with every request, read once and again when new permissions may change it.
 */
object DeviceIdHelper {
    /**
     * getDeviceId returns an empty string until init has run.
     */
    private var deviceId = ""

    fun init(application: Application) {
        // Runs again from AppStateHelper after permissions are granted, overwriting the earlier
        // id.
        deviceId = DeviceUtils.getDeviceId(application)
    }

    fun getDeviceId(): String = deviceId
}

/**
 * An id of this installation: made on the first start and kept in preferences.
 */
object InstallIdHelper {
    private var installId = ""

    fun init(application: Application) {
        val prefs = application.getSharedPreferences("install_id", Context.MODE_PRIVATE)
        // The first start writes a random UUID. Later starts read it back, so the id lasts until
        // the app's data is cleared.
        installId = prefs.getString("id", null) ?: UUID.randomUUID().toString().also { prefs.edit().putString("id", it).apply() }
    }

    fun getInstallId(): String = installId
}

/**
 * The logged-in user as the requests name them: the user id and, as the token, the encrypted id (euid).
 */
object UserHelper {
    /**
     * An empty string when the cached user has no euid.
     */
    fun getToken(): String = UserInfoHelper.getCachedUserInfo().euid.orEmpty()

    /**
     * An empty string when no uid is cached.
     */
    fun getUserId(): String = UserInfoHelper.getUid().orEmpty()
}

/**
 * The user's tag for ad targeting: the channel the app came from.
 */
object UserTagHelper {
    /**
     * A blank channel is returned as null.
     */
    fun getTag(): String? = DeviceUtils.getChannel(com.pelrizo.happlaylet.CustomApplication.getApplication()).ifBlank { null }
}

/**
 * Keeps a freshly installed app from showing a splash ad: a splash shows once the main screen was opened in an
 * earlier start.
 */
object PlayProtectPolicy {
    private fun prefs() = com.pelrizo.happlaylet.CustomApplication.getApplication()
        .getSharedPreferences("play_protect", Context.MODE_PRIVATE)

    fun markAppStart() {
        prefs().edit().putBoolean("started", true).apply()
    }

    /**
     * False until markAppStart has been called in some start, so the very first start never allows
     * a splash.
     */
    fun canShowSplash(): Boolean = prefs().getBoolean("started", false)
}

/**
 * After the start-up permissions were granted: the device id may read more now.
 */
object AppStateHelper {
    fun onPermissionsGranted(application: Application) {
        DeviceIdHelper.init(application)
    }
}

/**
 * One background thread for small fire-and-forget jobs.
 */
object ExecutorHolder {
    /**
     * A single thread: jobs run one at a time in submission order, and a slow job delays the rest.
     */
    private val executor = Executors.newSingleThreadExecutor()

    fun execute(task: Runnable) = executor.execute(task)
}

/**
 * Debug logs of the app's checks, written only in debug builds.
 */
object GameConfigChecker {
    fun logDebug(message: String) {
        // Nothing is logged unless DebugFlags.isDebug is set.
        if (DebugFlags.isDebug) Log.d("GameConfigChecker", message)
    }
}
