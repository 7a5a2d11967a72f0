/*
 * Fetches update info on the IO dispatcher inside the activity's lifecycleScope, so the work is
 * tied to that activity's lifecycle. On the main thread it shows UpdateAppDialog only when stop
 * equals "1" and the package named by force_update_pn has no launch intent. A failed request or
 * null data shows nothing.
 */
package com.pelrizo.happlaylet.utils

import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.lifecycleScope
import com.pelrizo.happlaylet.CustomApplication
import com.pelrizo.happlaylet.drama.ApiWzr
import com.pelrizo.happlaylet.model.UpdateInfo
import com.pelrizo.happlaylet.widget.dialog.UpdateAppDialog
import com.pelrizo.support.data.ServiceFactory
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

object AppUpdateHelper {

    fun checkUpdate(activity: FragmentActivity) {
        activity.lifecycleScope.launch(Dispatchers.IO) {
            // Any Throwable from the request becomes null, which skips the dialog entirely.
            val updateInfo = try {
                ServiceFactory.create(ApiWzr::class.java).getUpdateInfo()
                    .data
            } catch (e: Throwable) {
                null
            }

            if (updateInfo != null) {
                handleUpdateInfo(updateInfo)
                // The dialog is shown on Main because fragment transactions need the UI thread.
                withContext(Dispatchers.Main) {
                    if (updateInfo.stop == "1") {
                        if (!isAppInstalled(updateInfo.force_update_pn)) {
                            showUpdateDialog(activity, updateInfo)
                        }
                    }
                }
            }
        }
    }

    private fun isAppInstalled(packageName: String?): Boolean {
        // A null package name counts as not installed, so the dialog is shown.
        return if (packageName != null) {
            val packageManager = CustomApplication.getApplication().packageManager
            // A package without a launchable activity is also treated as not installed.
            packageManager.getLaunchIntentForPackage(packageName) != null
        } else false
    }

    private fun showUpdateDialog(activity: FragmentActivity, updateInfo: UpdateInfo) {
        UpdateAppDialog.newInstance(
            updateInfo.force_update == "1", updateInfo.force_update_url ?: "", updateInfo.force_update_txt ?: "", null,
            "offline"
        )
            .showDialog(activity.supportFragmentManager)
    }

    fun handleUpdateInfo(updateInfo: UpdateInfo) {
    }
}
