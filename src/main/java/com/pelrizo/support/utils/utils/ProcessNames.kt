package com.pelrizo.support.utils.utils

import android.app.ActivityManager
import android.app.Application
import android.content.Context
import android.os.Build
import android.os.Process

object ProcessNames {

    /**
     * The name of the process this code runs in, or "" when it cannot be read.
     */
    @JvmStatic
    fun getProcessName(context: Context): String {
        // From API 28 the name comes without asking ActivityManager.
        if (Build.VERSION.SDK_INT >= 28) {
            return Application.getProcessName() ?: ""
        }
        val manager = context.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager ?: return ""
        val pid = Process.myPid()
        // The list can be null or leave this process out; then the name is blank.
        return manager.runningAppProcesses?.firstOrNull { it.pid == pid }?.processName ?: ""
    }
}
