package com.pelrizo.support.adp

import android.app.Activity
import android.os.Handler
import com.google.gson.JsonParser
import com.pelrizo.happlaylet.testing.TestAds
import com.pelrizo.happlaylet.testing.waitUntil
import com.pelrizo.support.ad.base.AdActionType
import com.pelrizo.support.ad.base.AdInfo
import com.pelrizo.support.ad.base.event.PriceUtil
import com.pelrizo.support.ad.base.i.h.MaterialDao
import com.pelrizo.support.ad.pangolin.info.PangolinAdInfo
import com.pelrizo.support.adp.cache.AdPoolCache
import com.pelrizo.support.adp.cache2.AdBatchLoader
import com.pelrizo.support.adp.config.RiskSdkFilterModel
import com.pelrizo.support.adp.listener.AdListener
import com.pelrizo.support.adp.reward.AdLogReporter
import com.pelrizo.support.adp.reward.RewardAdManager
import com.pelrizo.support.adp.reward.model.RewardWrapperModel
import com.pelrizo.support.app.report.AppReporter
import online.config.sdk.core.OnlineConfig
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import stub.ads.StubAds
import java.util.Properties

@RunWith(RobolectricTestRunner::class)
class RewardAdManagerTest {
    private val activity: Activity by lazy { Robolectric.buildActivity(Activity::class.java).setup().get() }

    /**
     * A new list for each test instance, so events never carry over between tests.
     */
    private val events = ArrayList<String>()
    private val listener = object : AdListener {
        override fun onShow() { events.add("show") }
        override fun onSuccess() { events.add("reward") }
        override fun onClose(ad: AdInfo) { events.add("close") }
    }

    @After
    fun tearDown() {
        // Stub prices and the online switch are shared state, so both are reset after each test.
        listOf("90020", "90021").forEach { StubAds.set(it, null) }
        onlineParam("ad_upload_log_enable", null)
    }

    /** Sets an online parameter of the ad library (null removes it). */
    private fun onlineParam(key: String, value: String?) {
        // OnlineConfig keeps its values in a private Properties object, read here by reflection.
        // The ad library's keys carry the "adp." prefix.
        val values = OnlineConfig::class.java.getDeclaredField("values").apply { isAccessible = true }.get(OnlineConfig.getInstance()) as Properties
        if (value == null) values.remove("adp.$key") else values.setProperty("adp.$key", value)
    }

    private fun init() {
        TestAds.start()
        var ready = false
        RewardAdManager.initData(activity) { ready = true }
        // Filling the reward cache takes several ad loads, hence the 20-second wait.
        waitUntil(20_000) { ready }
    }

    @Test
    fun showPicksTheHighestPricedCachedAdAndRewards() {
        init()
        val cached = RewardAdManager.getAllWrapperModel()
        assertTrue(cached.size > 1)
        val top = cached.maxByOrNull { PriceUtil.parseOr(it.wrapper.adInfo.or) }!!
        var shown: RewardWrapperModel? = null
        RewardAdManager.show(activity, listener) { shown = it }
        // Checked right after show returns, so the choice callback must run before show returns.
        assertEquals(top, shown)
        waitUntil { events.contains("close") }
        assertTrue(events.containsAll(listOf("show", "reward")))
        // Compared by identity: the shown wrapper must leave the cache, not just an equal one.
        assertTrue(RewardAdManager.getAllWrapperModel().none { it === top })
        // the shown ad is reported to the ad server
        val backend = stub.backend.BackendServer.start()
        // The cache report for the shown bid is sent after the ad closes, so it is awaited.
        waitUntil { backend.requests.any { it.path == "/report/cache" && it.param("showBid") == "tt_1500" } }
    }

    @Test
    fun showAppointShowsThatAdAndTakesItFromEveryCacheButRefusesAStaleOne() {
        init()
        val chosen = RewardAdManager.getAllWrapperModel().last()
        var shown: RewardWrapperModel? = null
        RewardAdManager.showAppoint(activity, chosen, listener) { shown = it }
        assertSame(chosen, shown)
        waitUntil { events.contains("close") }
        assertTrue(RewardAdManager.getAllWrapperModel().none { it === chosen })

        val other = RewardAdManager.getAllWrapperModel().first()
        // Built one hour earlier, so showAppoint treats it as too old to show.
        val stale = RewardWrapperModel(other.wrapper, other.adKey, System.currentTimeMillis() - 3_600_000)
        var answered = false
        // Starts non-null, so the null check proves the callback answered with null.
        var staleShown: RewardWrapperModel? = other
        RewardAdManager.showAppoint(activity, stale, listener) { staleShown = it; answered = true }
        // A stale ad is refused before show returns, with no ad shown.
        assertTrue(answered)
        assertNull(staleShown)
    }

    @Test
    fun aNetworkFlaggedByTheFilterIsNotShown() {
        init()
        val price = { it: RewardWrapperModel -> PriceUtil.parseOr(it.wrapper.adInfo.or) }
        // The top-priced ad is from Pangolin, so filtering that network must change which ad is
        // shown.
        assertTrue(RewardAdManager.getAllWrapperModel().maxByOrNull(price)!!.wrapper.adInfo is PangolinAdInfo)
        RewardAdManager.filterSDKCache(RiskSdkFilterModel("1", null, null, null, null, null))
        var shown: RewardWrapperModel? = null
        RewardAdManager.show(activity, listener) { shown = it }
        assertFalse(shown!!.wrapper.adInfo is PangolinAdInfo)
    }

    @Test
    fun onDestoryStopsTheBiddingCachesLoop() {
        init()
        // Both fields are private, so they are read by reflection. fSBiddingClient is static,
        // hence get(null). A rename breaks this test.
        val bidCache = RewardAdManager::class.java.getDeclaredField("fSBiddingClient").apply { isAccessible = true }.get(null)!!
        val loop = bidCache.javaClass.getDeclaredField("loopTask").apply { isAccessible = true }.get(bidCache) as Handler
        // A pending message 0 means the bidding loop is scheduled.
        assertTrue(loop.hasMessages(0))
        RewardAdManager.onDestory()
        assertFalse(loop.hasMessages(0))
    }

    /** An ad of a network that no loader serves. */
    private val unservedAd = object : AdInfo {
        override val adSlot = "other"
        override val sid: String? = "1"
        override val adId: Int? = 1
        override val adKey = "reward"
        override val gid: String? = null
        override val pmt = "5"
        override val adnt: String? = null
        override val or: String? = null
    }

    @Test
    fun aBatchWhoseLastAdCannotBeMadeAnswersWithWhatItHas() {
        val batch = AdBatchLoader(isRecord = false)
        batch.putMInfoAd(unservedAd)
        var loaded: List<RewardWrapperModel>? = null
        batch.startLoadSdk(activity) { loaded = it }
        // Checked right after startLoadSdk returns: a batch with nothing it can load answers at
        // once with an empty list.
        assertEquals(emptyList<RewardWrapperModel>(), loaded)
    }

    @Test
    fun withTheCacheUploadSwitchedOffTheLoadLogIsStillSentOnlyOnce() {
        val backend = TestAds.start()
        val cleared = backend.requests.size
        // Flushes the logs already pending, so the counts below start from nothing.
        AdLogReporter.uploadRecordAdLog()
        waitUntil { backend.requests.drop(cleared).map { it.path }.containsAll(listOf("/report/req-log", "/report/cache")) }
        onlineParam("ad_upload_log_enable", "0")
        val before = backend.requests.size
        // Each log request's "log" parameter is a JSON array; its size is the number of entries
        // sent.
        fun logs() = backend.requests.drop(before).filter { it.path == "/report/req-log" }.map { JsonParser.parseString(it.param("log")).asJsonArray.size() }
        AdLogReporter.reportLog(unservedAd, true)
        AdLogReporter.uploadRecordAdLog()
        waitUntil { logs().size == 1 }
        AdLogReporter.uploadRecordAdLog()
        waitUntil { logs().size == 2 }
        // The first upload carries the one reported entry. The second still goes out with none, so
        // every upload sends exactly one request.
        assertEquals(listOf(1, 0), logs())
    }

    @Test
    fun interstitialPoolKeepsOneBidPerNetwork() {
        val backend = TestAds.start()
        StubAds.set("90020", "300")
        StubAds.set("90021", "400")
        // Counts only the bids of the two 9002x slots, so bids from other slots don't change the
        // sum.
        val before = backend.requests.count { it.path == "/ad/ks/bid" && it.param("gid")!!.startsWith("g-9002") }
        val pool = AdPoolCache(activity)
        // each load bids one Kuaishou slot; the second fills the network's only place
        pool.loadAd()
        waitUntil { pool.getAdWrapper().isNotEmpty() }
        pool.loadAd()
        // The second bid ends in a loss report, because the pool keeps one bid per network.
        waitUntil { StubAds.BIDS.any { it.startsWith("loss:9002") } }
        assertEquals(2, backend.requests.count { it.path == "/ad/ks/bid" && it.param("gid")!!.startsWith("g-9002") } - before)
        assertEquals(1, pool.getAdWrapper().size)
    }

    @Test
    fun startReportReachesTheServerAndCallsBack() {
        val backend = TestAds.start()
        var result: Boolean? = null
        AppReporter.reportStart(activity, 1) { result = it }
        waitUntil { result != null }
        assertTrue(result!!)
        // The second argument of reportStart is sent as "jlgy".
        assertEquals("1", backend.requests.last { it.path == "/app/start" }.param("jlgy"))
    }

    @Test
    fun aShownDownloadAdReportsItsMaterialAndKeepsItInTheMaterialDb() {
        init()
        val backend = stub.backend.BackendServer.start()
        val before = backend.requests.size
        RewardAdManager.show(activity, listener) {}
        waitUntil { events.contains("close") && backend.requests.drop(before).any { it.path == "/report/ad" && it.param("action") == "show" } }
        val report = backend.requests.drop(before).first { it.path == "/report/ad" && it.param("action") == "show" }
        val bundle = report.param("bundle")!!
        assertTrue(bundle.startsWith("stub.app.p"))
        assertEquals(AdActionType.TYPE_APP_DOWNLOAD.value.toString(), report.param("actionType"))
        // The material row is written after the report, so it is awaited.
        waitUntil { MaterialDao.queryByBundle(bundle) != null }
        val row = MaterialDao.queryByBundle(bundle)!!
        assertEquals(report.param("name"), row.adName)
        assertEquals(report.param("downloadUrl"), row.adDownloadUrl)
    }
}
