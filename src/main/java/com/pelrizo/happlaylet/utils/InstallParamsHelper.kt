/*
 * Gives the caller one install parameter string. It uses ShareTrace install data when a ShareTrace
 * URL is set and the data is non-blank, and otherwise the OAID from ShareInstallManager.
 * fetchInstallParams picks the source, and dispatchParams delivers the value or falls back.
 */
package com.pelrizo.happlaylet.utils

import cn.net.shoot.sharetracesdk.AppData
import cn.net.shoot.sharetracesdk.ShareTrace
import cn.net.shoot.sharetracesdk.ShareTraceInstallListener
import com.pelrizo.happlaylet.UrlProvider
import com.pelrizo.support.shareinstall.ShareInstallManager

/**
 * @Description 安装参数的获取帮助类
 **/
object InstallParamsHelper {

    /**
     * 获取安装参数
     */
    fun fetchInstallParams(callback: (String) -> Unit) {
        val shareTraceUrl = UrlProvider.getShareTrace()

        // A blank URL skips the SDK call and goes straight to the OAID fallback.
        if (shareTraceUrl.isBlank()) {
            dispatchParams(null, callback)
            return
        }

        ShareTrace.getInstallTrace(object : ShareTraceInstallListener {
            override fun onInstall(appData: AppData?) {
                val params = appData?.paramsData?.takeIf { it.isNotBlank() } ?: ""
                dispatchParams(params, callback)
            }

            override fun onError(statusCode: Int, msg: String?) {
                dispatchParams(null, callback)
            }
        })
    }

    fun dispatchParams(params: String?, callback: (String) -> Unit) {
        // invoked keeps the OAID callback, which still runs, from calling back again. For example,
        // params "" or null leads to the OAID being passed.
        val invoked = params?.takeIf { it.isNotBlank() }?.let {
            callback(it)
            true
        } ?: false

        ShareInstallManager.getOaid { oaid ->
            if (!invoked) {
                callback(oaid)
            }
        }
    }
}
