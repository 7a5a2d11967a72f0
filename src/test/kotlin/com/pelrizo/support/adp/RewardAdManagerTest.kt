package com.pelrizo.support.adp

import android.app.Activity
import com.pelrizo.happlaylet.testing.TestAds
import com.pelrizo.happlaylet.testing.waitUntil
import com.pelrizo.support.ad.base.AdActionType
import com.pelrizo.support.ad.base.AdInfo
import com.pelrizo.support.ad.base.event.PriceUtil
import com.pelrizo.support.ad.base.i.h.MaterialDao
import com.pelrizo.support.ad.pangolin.info.PangolinAdInfo
import com.pelrizo.support.adp.cache.AdPoolCache
import com.pelrizo.support.adp.config.RiskSdkFilterModel
import com.pelrizo.support.adp.listener.AdListener
import com.pelrizo.support.adp.reward.RewardAdManager
import com.pelrizo.support.adp.reward.model.RewardWrapperModel
import com.pelrizo.support.app.report.AppReporter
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

@RunWith(RobolectricTestRunner::class)
class RewardAdManagerTest {
    private val activity: Activity by lazy { Robolectric.buildActivity(Activity::class.java).setup().get() }

    private val events = ArrayList<String>()
    private val listener = object : AdListener {
        override fun onShow() { events.add("show") }
        override fun onSuccess() { events.add("reward") }
        override fun onClose(ad: AdInfo) { events.add("close") }
    }

    @After
    fun tearDown() {
        listOf("90020", "90021").forEach { StubAds.set(it, null) }
    }

    private fun init() {
        TestAds.start()
        var ready = false
        RewardAdManager.initData(activity) { ready = true }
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
        assertEquals(top, shown)
        waitUntil { events.contains("close") }
        assertTrue(events.containsAll(listOf("show", "reward")))
        assertTrue(RewardAdManager.getAllWrapperModel().none { it === top })
        // the shown ad is reported to the ad server
        val backend = stub.backend.BackendServer.start()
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
        val stale = RewardWrapperModel(other.wrapper, other.adKey, System.currentTimeMillis() - 3_600_000)
        var answered = false
        var staleShown: RewardWrapperModel? = other
        RewardAdManager.showAppoint(activity, stale, listener) { staleShown = it; answered = true }
        assertTrue(answered)
        assertNull(staleShown)
    }

    @Test
    fun aNetworkFlaggedByTheFilterIsNotShown() {
        init()
        val price = { it: RewardWrapperModel -> PriceUtil.parseOr(it.wrapper.adInfo.or) }
        assertTrue(RewardAdManager.getAllWrapperModel().maxByOrNull(price)!!.wrapper.adInfo is PangolinAdInfo)
        RewardAdManager.filterSDKCache(RiskSdkFilterModel("1", null, null, null, null, null))
        var shown: RewardWrapperModel? = null
        RewardAdManager.show(activity, listener) { shown = it }
        assertFalse(shown!!.wrapper.adInfo is PangolinAdInfo)
    }

    @Test
    fun interstitialPoolKeepsOneBidPerNetwork() {
        val backend = TestAds.start()
        StubAds.set("90020", "300")
        StubAds.set("90021", "400")
        val before = backend.requests.count { it.path == "/ad/ks/bid" && it.param("gid")!!.startsWith("g-9002") }
        val pool = AdPoolCache(activity)
        // each load bids one Kuaishou slot; the second fills the network's only place
        pool.loadAd()
        waitUntil { pool.getAdWrapper().isNotEmpty() }
        pool.loadAd()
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
        waitUntil { MaterialDao.queryByBundle(bundle) != null }
        val row = MaterialDao.queryByBundle(bundle)!!
        assertEquals(report.param("name"), row.adName)
        assertEquals(report.param("downloadUrl"), row.adDownloadUrl)
    }
}
