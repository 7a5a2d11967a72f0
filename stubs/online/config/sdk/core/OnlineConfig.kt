// Stand-in for the online-config SDK's OnlineConfig (the real one fetches the values from its server).
// Values come from online-config.properties beside this file, as "<group>.<key>=<value>"; an absent key is null.
package online.config.sdk.core

import java.io.InputStreamReader
import java.util.Properties

class OnlineConfig private constructor() {
    private val values = Properties().apply {
        OnlineConfig::class.java.getResourceAsStream("online-config.properties")?.use { load(InputStreamReader(it, Charsets.UTF_8)) }
    }

    fun getParam(group: String?, key: String?): String? = values.getProperty("$group.$key")

    companion object {
        private val shared by lazy { OnlineConfig() }

        @JvmStatic
        fun getInstance(): OnlineConfig = shared
    }
}
