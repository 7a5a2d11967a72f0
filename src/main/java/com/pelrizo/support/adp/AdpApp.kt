package com.pelrizo.support.adp

import android.annotation.SuppressLint
import android.app.Application
import android.content.Context
import android.content.pm.PackageManager
import android.location.LocationManager
import com.pelrizo.support.ad.base.AdManager
import com.pelrizo.support.adp.config.RewardLoadConfig

/**
 * The ad placement library's view of the host: the application and ids of the ad library, the online
 * parameter group, the reward loading config and an optional message hook.
 */
object AdpApp {
    val app: Application
        get() = AdManager.getContext()

    /**
     * The online parameter group of the ad placement library.
     */
    var groupKey: String? = "adp"

    /**
     * Sends a message to the operators (e.g. a chat webhook); none by default.
     */
    var sendwxmsg: ((String) -> Unit)? = null

    var rewardLoadConfig: RewardLoadConfig? = null
        private set

    fun setRewardLoadConfig(config: RewardLoadConfig) {
        rewardLoadConfig = config
    }

    val config: Config? = Config()

    /**
     * The ids sent with filter requests: device id ([smdid]), user id ([uid]) and the last known GPS and
     * network locations ("lat,lng", null without permission or fix).
     */
    class Config {
        val smdid: (() -> String?)? = { AdManager.getConfig().deviceIdProvider() }
        val uid: (() -> String?)? = { AdManager.getConfig().userIdProvider() }
        val gpsLC: (() -> String?)? = { lastLocation(LocationManager.GPS_PROVIDER) }
        val netLC: (() -> String?)? = { lastLocation(LocationManager.NETWORK_PROVIDER) }

        @SuppressLint("MissingPermission")
        private fun lastLocation(provider: String): String? {
            val granted = app.checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
                app.checkSelfPermission(android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
            if (!granted) return null
            val manager = app.getSystemService(Context.LOCATION_SERVICE) as? LocationManager ?: return null
            return runCatching { manager.getLastKnownLocation(provider) }.getOrNull()?.let { "${it.latitude},${it.longitude}" }
        }
    }
}
