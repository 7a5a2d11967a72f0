package com.pelrizo.happlaylet.testing

import com.pelrizo.support.ad.baidu.platform.BaiduPlatform
import com.pelrizo.support.ad.base.AdConfig
import com.pelrizo.support.ad.base.AdManager
import com.pelrizo.support.ad.gdt.platform.GdtPlatform
import com.pelrizo.support.ad.ks.platform.KsPlatform
import com.pelrizo.support.ad.pangolin.platform.PangolinPlatform
import org.robolectric.RuntimeEnvironment
import stub.backend.BackendServer

/**
 * Sets the ad library up as StartActivity does (its four platforms, fuse of [fuseCount] failures in
 * [fuseSeconds] s, no per-platform rules), against the backend stand-in, and waits for the ad config.
 */
object TestAds {
    /**
     * [start] plus a filled reward cache (RewardAdManager.initData), as the app has it once started.
     */
    fun startWithRewards(activity: android.app.Activity): BackendServer {
        // Reward data is loaded only after the ad and app configs from start() are in.
        val backend = start()
        var ready = false
        com.pelrizo.support.adp.reward.RewardAdManager.initData(activity) { ready = true }
        // The ready flag is set from the callback, which waitUntil lets run by idling the main
        // looper. The 20 s limit allows for filling the reward cache.
        waitUntil(20_000) { ready }
        return backend
    }

    /**
     * The defaults are 5 failures in 600 s. Pass smaller values to trip the fuse within one test.
     */
    fun start(fuseCount: Int = 5, fuseSeconds: Long = 600): BackendServer {
        val backend = TestBackend.start()
        val app = RuntimeEnvironment.getApplication()
        AdManager.init(
            AdConfig.Builder().setApplication(app).setAppName("test").setUserIdProvider { "10001" }
                .setFuseCountProvider { fuseCount }.setFuseTimeProvider { fuseSeconds }.build()
        )
        AdManager.addPlatform(PangolinPlatform())
        AdManager.addPlatform(GdtPlatform())
        AdManager.addPlatform(KsPlatform())
        AdManager.addPlatform(BaiduPlatform())
        // the configs of this run (the library's state outlives a test, its preferences do not)
        var fetched = 0
        // Each callback counts only a success, so a failed fetch keeps fetched below 2 and the
        // wait fails after 5 s.
        AdManager.state().fetchAdConfig { if (it) fetched++ }
        AdManager.state().fetchAppConfig { if (it) fetched++ }
        waitUntil { fetched == 2 }
        return backend
    }
}
