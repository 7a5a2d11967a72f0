/*
 * Holds app helpers, chiefly checkForUpdate, which decides whether to wipe the app's files
 * directory. It compares the stored DJX setting name and version code with the current ones and
 * saves the new values. If a change qualifies, it starts a background thread that deletes filesDir
 * recursively.
 */
package com.pelrizo.happlaylet.utils

import android.content.Context
import android.view.View
import android.view.ViewGroup
import androidx.annotation.Keep
import com.pelrizo.happlaylet.CustomApplication
import com.pelrizo.happlaylet.UrlProvider
import com.pelrizo.support.utils.utils.DeviceUtils
import java.io.File
import java.math.RoundingMode
import java.text.DecimalFormat

object Utils {

    private fun runCleanAsync(context: Context) {
        // This is a plain thread that is never awaited, so the caller continues while files are
        // deleted.
        Thread {
            clearFilesDir(context)
        }.start()
    }

    private fun clearFilesDir(context: Context) {
        try {
            // 核心：完整递归删除 filesdir 下所有文件、文件夹
            deleteRecursively(context.filesDir)
        } catch (t: Throwable) {
        }
    }

    /**
     * Children are deleted first because a directory can be deleted only when it is empty;
     * filesDir itself is deleted too, and the return value reflects only that final delete.
     */
    private fun deleteRecursively(file: File?): Boolean {
        try {
            if (file != null) {
                val children = file.listFiles()
                if (children != null) {
                    for (child in children) {
                        if (child.isDirectory) {
                            deleteRecursively(child)
                        } else {
                            child.delete()
                        }
                    }
                }
                return file.delete()
            }
        } catch (t: Throwable) {
        }
        return false
    }

    @Keep
    private fun resizeToolbar(
        layoutParams: ViewGroup.LayoutParams,
        view: View?,
        top: Int,
        height: Int
    ) {
        view?.setPadding(
            view.paddingLeft,
            view.paddingTop + top,
            view.paddingRight,
            view.paddingBottom
        )
        layoutParams.height = height
        layoutParams.width = -1
        view?.layoutParams = layoutParams
    }

    fun checkForUpdate() {
        // A blank setting name from UrlProvider falls back to the default file name.
        val json = UrlProvider.getDjxSetting().ifBlank { "SDK_Setting_5728265.json" }
        val storedUrl = GameSettings.getDjxSettingStr()
        val ctx = CustomApplication.getApplication()
        val currentVer = DeviceUtils.getVersionCode(ctx)
        val storedVer = LifecycleListener.getStoredVersion(ctx)
        // The stored values are read before being overwritten, so the comparisons below see the
        // previous launch.
        LifecycleListener.setStoredVersion(ctx, currentVer)
        GameSettings.setDjxSettingStr(json)
        // A first launch has no stored name and skips this branch; otherwise a version rise, e.g.
        // from 5 to 6, triggers cleaning only when a cached uid exists.
        if (!storedUrl.isNullOrBlank() && storedUrl != json) {
            runCleanAsync(ctx)
        } else {
            val uid = UserInfoHelper.getCachedUserInfo().uid
            if (!uid.isNullOrBlank() && currentVer > storedVer) {
                runCleanAsync(ctx)
            }
        }
    }

    fun formatMoney(s: String?, unit: String = "元"): String {
        val money = s?.toIntOrNull() ?: return "0$unit"
        val j = money / 100.0
        val decimalFormat = DecimalFormat("0.##").apply { roundingMode = RoundingMode.DOWN }
        return decimalFormat.format(j / 100.0) + unit
    }
}
