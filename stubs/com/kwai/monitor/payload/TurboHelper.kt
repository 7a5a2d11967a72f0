// Stand-in for Kuaishou's Turbo helper, which reads the channel written into a signed APK: the app runs from no
// APK here, so it finds none.
package com.kwai.monitor.payload

import android.content.Context

object TurboHelper {
    @JvmStatic
    fun getChannel(context: Context): String? = null
}
