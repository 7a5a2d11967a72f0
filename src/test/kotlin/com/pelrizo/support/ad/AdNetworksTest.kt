package com.pelrizo.support.ad

import android.app.Activity
import android.os.Looper
import android.widget.FrameLayout
import com.pelrizo.happlaylet.testing.TestAds
import com.pelrizo.happlaylet.testing.waitUntil
import com.pelrizo.support.ad.base.AdInfo
import com.pelrizo.support.ad.base.AdManager
import com.pelrizo.support.ad.base.event.PriceUtil
import com.pelrizo.support.ad.base.listener.AdEventCallback
import com.pelrizo.support.ad.base.loader.AdLoaderHolder
import com.pelrizo.support.ad.base.loader.LossReason
import com.pelrizo.support.ad.base.loader.size.AdSize
import com.pelrizo.support.ad.base.m.AdLoadListener
import com.pelrizo.support.ad.base.model.AdGroup
import com.pelrizo.support.ad.base.wrapper.AdCallback
import com.pelrizo.support.ad.business.RewardLoader
import com.pelrizo.support.ad.business.SplashLoader
import com.pelrizo.support.ad.gdt.ads.GdtRewardVideoAd
import com.pelrizo.support.ad.ks.bidding.KsBiddingAd
import com.pelrizo.support.ad.ks.platform.KsPlatform
import com.google.gson.JsonParser
import com.pelrizo.support.ad.pangolin.feed.PangolinSplashLoader
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stub.ads.StubAds
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class AdNetworksTest {
    private val activity: Activity by lazy { Robolectric.buildActivity(Activity::class.java).setup().get() }

    @After
    fun tearDown() {
        // The stub keeps prices and failures per code across tests, so the codes used here are
        // cleared.
        listOf("tt-reward-1", "90010", "90012").forEach { StubAds.set(it, null) }
    }

    /**
     * Returns the first group's slots. The empty and failed callbacks leave groups null, so a
     * failed load ends in waitUntil's timeout.
     */
    private fun slots(key: String): List<AdInfo> {
        var groups: List<AdGroup>? = null
        AdManager.load(arrayOf(key), object : AdLoadListener {
            override fun onLoadEmpty() {}
            override fun onLoadFailed(ids: Array<out String?>, message: String?, throwable: Throwable?) {}
            override fun onLoadSuccessful(ad: MutableList<AdGroup>) {
                groups = ad
            }
        })
        waitUntil { groups != null }
        return groups!![0].list!!
    }

    @Test
    fun rewardWaterfallTriesCodesInOrderAndStopsAtTheFirstFill() {
        TestAds.start()
        StubAds.set("tt-reward-1", "fail")
        // Only requests made after this point are compared.
        val before = StubAds.REQUESTS.size
        var loaded: AdLoaderHolder<*, *>? = null
        var done = false
        RewardLoader(activity).loadAdByKey("reward_high") { loaded = it; done = true }
        waitUntil { done }
        assertTrue(loaded is GdtRewardVideoAd)
        // The first code fails, the second fills, and no later code in the waterfall is asked.
        assertEquals(listOf("tt-reward-1", "gt-reward-1"), StubAds.REQUESTS.drop(before))
    }

    @Test
    fun eachNetworksRewardAdLoadsAndReportsItsRewardBeforeItsClose() {
        TestAds.start()
        for (slot in slots("reward_high")) {
            val events = ArrayList<String>()
            val ad = RewardLoader(activity).createAd(slot)!!
            var loaded: Boolean? = null
            ad.loadAd(AdCallback(slot) { loaded = it })
            waitUntil { loaded != null }
            // The slot name in each message tells which network failed.
            assertTrue(slot.adSlot, loaded!!)
            ad.setListener(object : AdEventCallback {
                override fun onSuccess() { events.add("reward") }
                override fun onClose(ad: AdInfo) { events.add("close") }
            })
            ad.show(activity)
            waitUntil { events.contains("close") }
            // The order is checked: the reward must come before the close.
            assertEquals(slot.adSlot, listOf("reward", "close"), events)
        }
    }

    @Test
    fun kuaishouBiddingPricesFromTheSdkAndReportsWinAndLoss() {
        val backend = TestAds.start()
        StubAds.set("90010", "1600")
        StubAds.set("90012", "500")
        // two bid slots of the server, priced by the SDK's eCPM; the server checks each bid's token
        val bids = listOf("90010", "90012").map { sid ->
            KsPlatform().createAdInfo("reward", JsonParser.parseString("""{"sid":"$sid","pmt":"5","gid":"g-$sid"}""").asJsonObject)
        }
        val priced = ArrayList<AdInfo>()
        for (bid in bids.map { it as KsBiddingAd }) {
            // The context is attached before bidding, because the bid loads through the SDK.
            bid.attachContext(activity)
            // A null answer is not added, so if either bid fails, the wait times out.
            bid.requestBid { it?.let { priced.add(it) } }
        }
        waitUntil { priced.size == 2 }
        // Each bid is reported to the server with its SDK price as "sp".
        assertEquals(2, backend.requests.count { it.path == "/ad/ks/bid" && it.param("sp") in listOf("1600", "500") })
        // the highest price wins; the other loses to it
        val ranked = priced.sortedByDescending { PriceUtil.parsePrice(it.or) }
        val winner = ranked[0] as KsBiddingAd
        val loser = ranked[1] as KsBiddingAd
        assertEquals("1600", winner.or)
        winner.reportWin(loser)
        loser.reportLoss(winner, LossReason.LOW_PRICE)
        assertTrue(StubAds.BIDS.contains("win:90010:1600:0"))
        // The loss entry records 501, not the loser's own 500, and a different final code than the
        // win.
        assertTrue(StubAds.BIDS.contains("loss:90012:501:2"))
    }

    @Test
    fun splashShowsInItsContainerAndDismisses() {
        TestAds.start()
        val container = FrameLayout(activity)
        activity.setContentView(container)
        var skipped = false
        var shown: Any? = null
        // The lambda runs when the splash is dismissed or skipped; the second lambda gets the
        // loader that showed.
        SplashLoader(container, AdSize(-1, -1), activity) { skipped = true }.loadAdByKey("splash_main") { shown = it }
        waitUntil { shown != null }
        assertTrue(shown is PangolinSplashLoader)
        assertEquals(1, container.childCount)
        // Four seconds of main-looper time let the splash end by itself without a click.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4))
        assertTrue(skipped)
    }
}
