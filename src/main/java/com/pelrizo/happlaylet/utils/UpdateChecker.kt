package com.pelrizo.happlaylet.utils

import androidx.fragment.app.FragmentActivity
import com.pelrizo.happlaylet.widget.dialog.UpdateAppDialog
import com.pelrizo.support.update.UpdateCallback
import com.pelrizo.support.update.UpdateManager
import com.pelrizo.support.update.UpdateResponse

/**
 * The app's version update: a newer version found by [UpdateManager] is offered in [UpdateAppDialog].
 */
object UpdateChecker {
    fun checkUpdate(activity: FragmentActivity) {
        UpdateManager.update(activity, object : UpdateCallback {
            // Only a found update has any effect. No update and errors are silent.
            override fun onUpdateFound(updateResponse: UpdateResponse) = showUpdateDialog(updateResponse, activity)

            override fun onNoUpdate() {}

            override fun onError(errorMsg: String?, error: Throwable?) {}
        })
    }

    fun showUpdateDialog(updateResponse: UpdateResponse, activity: FragmentActivity) {
        // A null url or desc becomes an empty string. A null versionName makes the dialog use its
        // generic title. "update" is the source argument.
        UpdateAppDialog.newInstance(
            updateResponse.forceUpgrade, updateResponse.url.orEmpty(), updateResponse.desc.orEmpty(), updateResponse.versionName, "update"
        ).showDialog(activity.supportFragmentManager)
    }
}
