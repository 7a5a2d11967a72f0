/*
 * Gates features on a remote "enable,percent" string and posts text alerts to a chat webhook when
 * the gate passes; any failure returns false or is swallowed.
 */
package com.pelrizo.happlaylet.utils

import com.google.gson.Gson
import com.pelrizo.happlaylet.settings.RemoteConfig
import com.pelrizo.happlaylet.model.TextContent
import com.pelrizo.happlaylet.model.WebhookBody
import kotlin.random.Random

object WebhookNotifier {

    fun isOnlineFeatureEnabled(onlineKey: String, threshold: Int): Boolean {
        return try {
            val config = RemoteConfig.getOnlineParams(onlineKey)
            var enableOnly = 1
            var value = threshold
            if (!config.isNullOrBlank()) {
                val list = config.split(",")
                if (list.isNotEmpty()) {
                    // A non-numeric part throws, and the catch turns that into false.
                    enableOnly = list[0].toInt()
                }
                if (list.size >= 2) {
                    value = list[1].toInt()
                }
            }
            if (enableOnly == 1) {
                // nextInt(100) gives 0..99, so config "1,30" passes 30 of 100 draws; with no
                // config, the threshold serves as the percent.
                value > Random.nextInt(100)
            } else {
                false
            }
        } catch (t: Throwable) {
            false
        }
    }

    fun sendAlert(msg: String) {
        try {
            // Alerts are sent only when the gate passes, with a threshold of 50 when
            // qywx_config_vfs_login is unset.
            if (isOnlineFeatureEnabled("qywx_config_vfs_login", 50)) {
                val content = TextContent(content = msg)
                val body = WebhookBody(msgtype = "text", text = content)

                val url = "https://qyapi.weixin.qq.com/cgi-bin/webhook/send?key=YOUR_WEBHOOK_KEY"
                val jsonBody = Gson().toJson(body)

                ExecutorHolder.execute(JsonPostTask(url, jsonBody))
            }
        } catch (ignore: Throwable) {
        }
    }
}
