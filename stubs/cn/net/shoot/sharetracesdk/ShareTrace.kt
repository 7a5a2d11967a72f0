// Stand-in for the ShareTrace SDK (an attribution service that cannot be had here): it keeps its key, and it holds
// no install trace, so a query answers with an error on the main thread.
package cn.net.shoot.sharetracesdk

import android.app.Application
import android.os.Handler
import android.os.Looper

class AppData(val paramsData: String?)

interface ShareTraceInstallListener {
    fun onInstall(appData: AppData?)

    fun onError(statusCode: Int, msg: String?)
}

object ShareTrace {
    private var appKey: String? = null

    @JvmStatic
    fun init(application: Application, key: String) {
        appKey = key
    }

    @JvmStatic
    fun getInstallTrace(listener: ShareTraceInstallListener) {
        Handler(Looper.getMainLooper()).post { listener.onError(404, "no install trace for ${appKey.orEmpty()}") }
    }
}
