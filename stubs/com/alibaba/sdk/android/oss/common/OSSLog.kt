// Part of the Aliyun OSS replacement (see OSSClient): debug logs.
package com.alibaba.sdk.android.oss.common

import android.util.Log

object OSSLog {
    @JvmStatic
    fun logDebug(message: String) {
        // Always logs here; the OSS SDK's OSSLog prints only after OSSLog.enableLog().
        Log.d("OSS", message)
    }
}
