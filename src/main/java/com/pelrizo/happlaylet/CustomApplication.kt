/*
 * Acts as the app's Application class, storing itself in a static field so any code can reach the
 * context through the companion getters. Android calls attachBaseContext first, which runs
 * SdkInit.preInit, then onCreate, which records the instance, clears the launch state, sets the
 * per-process WebView directory and starts the SDK and analytics layers.
 */
package com.pelrizo.happlaylet

import android.app.Application
import android.content.Context
import android.os.AsyncTask
import android.os.Build
import android.webkit.WebView
import androidx.appcompat.app.AppCompatDelegate
import com.pelrizo.happlaylet.settings.SdkInit
import com.pelrizo.happlaylet.settings.analytics.AnalyticsInit
import com.pelrizo.support.utils.utils.DebugFlags
import com.pelrizo.support.utils.utils.ProcessNames
import java.util.concurrent.ThreadPoolExecutor
import kotlin.jvm.JvmStatic

class CustomApplication : Application() {

    companion object {
        init {
            // Runs once when the companion is first loaded, before any activity inflates layouts,
            // so vector drawables referenced from resources load through AppCompat.
            if (!AppCompatDelegate.isCompatVectorFromResourcesEnabled()) {
                AppCompatDelegate.setCompatVectorFromResourcesEnabled(true)
            }
        }
        private lateinit var appContextInternal: Context
        private var launchState = 0

        @JvmStatic
        fun getApplication(): CustomApplication {
            // The cast holds because the only value ever assigned is this application instance.
            return appContextInternal as CustomApplication
        }

        @JvmStatic
        fun getContext(): Context {
            return appContextInternal
        }

        @JvmStatic
        fun getLaunchState(): Int {
            return launchState
        }

        @JvmStatic
        fun isMainProcess(): Boolean {
            return getLaunchState() == 2
        }
    }

    // Gives each non-main process its own WebView data directory (API 28+)
    private fun configureWebViewDataDirectory() {
        if (Build.VERSION.SDK_INT < 28) {
            return
        }
        try {
            // A blank process name counts as the main process (the app runs in that one alone), so
            // it keeps the default directory instead of a new one on each launch.
            val processName = ProcessNames.getProcessName(this).ifBlank { packageName }
            if (packageName != processName) {
                // Must run before the process first uses WebView, since Android throws on a late
                // call; on API 28+ separate processes may not share one data directory.
                WebView.setDataDirectorySuffix(processName)
            }
        } catch (e: Exception) {
        }
    }

    private fun resetLaunchState() {
        launchState = 0
    }

    private fun initMainProcessSdk() {
        if (getLaunchState() != 2) {
            return
        }
        DebugFlags.init()
    }

    override fun onCreate() {
        super.onCreate()
        // Assigned first, since the companion getters throw until this lateinit field is set.
        appContextInternal = this
        resetLaunchState()
        configureWebViewDataDirectory()
        SdkInit.init(this)
        AnalyticsInit.init(this)
        initMainProcessSdk()
        val executor = AsyncTask.THREAD_POOL_EXECUTOR
        if (executor is ThreadPoolExecutor) {
            // The executor is declared as a plain Executor, so the type check guards the setter;
            // Int.MAX_VALUE removes the pool's cap on thread count.
            executor.maximumPoolSize = Int.MAX_VALUE
        }
    }

    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(base)
        SdkInit.preInit()
    }
}
