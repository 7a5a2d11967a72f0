// Stand-in for the online-parameter service's ConfigStore (the real one fetches the values from its server).
// Values come from config-store.properties beside this file, as "<group>.<key>=<value>"; an absent key is null.
package online.params.config.store

import java.io.InputStreamReader
import java.util.Properties

class ConfigStore private constructor() {
    private val values = Properties().apply {
        ConfigStore::class.java.getResourceAsStream("config-store.properties")?.use { load(InputStreamReader(it, Charsets.UTF_8)) }
    }

    fun getString(group: String, key: String): String? = values.getProperty("$group.$key")

    /**
     * Sets (or with null removes) a value, as the service does when its server sends a new one.
     */
    fun put(group: String, key: String, value: String?) {
        if (value == null) values.remove("$group.$key") else values.setProperty("$group.$key", value)
    }

    companion object {
        private val shared by lazy { ConfigStore() }

        @JvmStatic
        fun getInstance(): ConfigStore = shared
    }
}
