package com.pelrizo.support.ad

import android.app.Activity
import android.os.Looper
import com.pelrizo.happlaylet.testing.TestAds
import com.pelrizo.happlaylet.testing.waitUntil
import com.pelrizo.support.ad.base.AdManager
import com.pelrizo.support.ad.base.config.ConfigManager
import com.pelrizo.support.ad.base.i.h.MaterialDao
import com.pelrizo.support.ad.base.model.AdInfoModel
import com.pelrizo.support.ad.base.wrapper.AdCallback
import com.pelrizo.support.ad.business.RewardLoader
import com.pelrizo.support.ad.pangolin.platform.PangolinPlatform
import com.google.gson.JsonParser
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stub.ads.StubAds
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class AdCoreTest {
    @After
    fun tearDown() {
        // The stub keeps answers per code across tests, so the fuse code's answer is cleared.
        StubAds.set("tt-fuse-1", null)
    }

    @Test
    fun fuseStopsACodeAfterTheFailuresAndLetsItBackAfterTheTime() {
        // Two failures stop a code for 60 seconds.
        TestAds.start(fuseCount = 2, fuseSeconds = 60)
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val slot = PangolinPlatform().createAdInfo(
            "reward_fuse", JsonParser.parseString("""{"sid":"tt-fuse-1","or":"100","pmt":"5"}""").asJsonObject
        )
        StubAds.set("tt-fuse-1", "fail")
        fun load(): Boolean {
            var result: Boolean? = null
            // A new loader for each load, so the failure count must be kept outside the loader.
            RewardLoader(activity).createAd(slot)!!.loadAd(AdCallback(slot) { result = it })
            waitUntil { result != null }
            return result!!
        }
        fun requests() = StubAds.REQUESTS.count { it == "tt-fuse-1" }

        assertFalse(load())
        assertFalse(load())
        assertEquals(2, requests())
        // stopped: the third load fails at once, without asking the SDK
        StubAds.set("tt-fuse-1", "100")
        assertFalse(load())
        assertEquals(2, requests())
        // after the configured time the code may load again, and a success clears its count
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61))
        assertTrue(load())
        // Only this load reached the SDK: 2 + 1 = 3.
        assertEquals(3, requests())
    }

    @Test
    fun configManagerFetchesCachesAndRereadsTheAdConfig() {
        val backend = TestAds.start()
        assertEquals(listOf("interstitial", "splash", "reward"), AdManager.config()!!.bd)
        assertTrue(AdManager.state().getBiddingUrlInfo()!!.ksBidInfo!!.requestUrl!!.startsWith("https://ads.alpha.example/"))
        assertEquals("tt-app-1", AdManager.appInfo()!!.tt!!.appid)

        // a new manager is ready from the cache before its own fetch answers
        val fetchesBefore = backend.requests.count { it.path == "/ad/config" }
        // A new manager must read the config cached by the first fetch, so it is ready before its
        // own fetch returns.
        val manager = ConfigManager()
        manager.refresh()
        assertTrue(manager.isReady())
        assertEquals(listOf("splash_main"), manager.adConfig!!.config.sk)
        // The cached config does not stop the new manager's fetch.
        waitUntil { backend.requests.count { it.path == "/ad/config" } > fetchesBefore }
    }

    @Test
    fun materialCacheStoresReplacesAndUpdatesRows() {
        TestAds.start()
        // Rows differ only in name and save path. The bundle is the key that insert and update
        // match on.
        fun row(name: String, path: String?) =
            AdInfoModel("com.example.game", name, "http://dl", "icon", "corp", "desc", "1.0", "1", "tt", "5", path, "1700000000", "42")
        assertNull(MaterialDao.queryByBundle("com.example.game"))
        assertTrue(MaterialDao.insert(row("Game", null)))
        assertEquals("Game", MaterialDao.queryByBundle("com.example.game")!!.adName)
        // the bundle is unique: a second insert replaces the row
        assertTrue(MaterialDao.insert(row("Game 2", null)))
        assertEquals("Game 2", MaterialDao.queryByBundle("com.example.game")!!.adName)
        // update keeps the row and changes only its fields, here the save path.
        assertTrue(MaterialDao.update(row("Game 2", "/sdcard/game.apk")))
        assertEquals("/sdcard/game.apk", MaterialDao.queryByBundle("com.example.game")!!.savePath)
    }
}
