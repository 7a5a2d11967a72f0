package com.pelrizo.support.adp.filter

import android.app.Activity
import com.pelrizo.support.ad.base.AdManager
import com.pelrizo.support.ad.base.AdnPmType
import com.pelrizo.support.ad.base.config.FilterOrgData
import com.pelrizo.support.ad.base.i.SourceType
import com.pelrizo.support.ad.base.m.AdLoadListener
import com.pelrizo.support.ad.base.model.AdGroup
import com.pelrizo.support.ad.base.wrapper.AdCallback
import com.pelrizo.support.ad.business.RewardLoader
import kotlin.jvm.internal.Ref

/**
 * The anchor check of the reward networks: each network's first reward slot is loaded once, and a network
 * whose anchor cannot be had is left out of loading (through AdManager's registry).
 */
object FilterManager {
    /**
     * [done] always goes through this handler, so it runs on the main thread, and later even when
     * called from it.
     */
    private val handler = android.os.Handler(android.os.Looper.getMainLooper())

    /**
     * Leaves network [adn] ("tt", "gt", "ks", "bd") out of loading.
     */
    fun addFilterAdn(adn: String) {
        // An unknown network code is ignored.
        val source = SourceType.values().firstOrNull { it.value == adn } ?: return
        // Registers every AdnPmType of the network, so all of its formats are left out.
        AdManager.adnRegistry().add(AdnPmType.values().map { FilterOrgData(source, it) })
    }

    /**
     * Runs [block] on the main thread.
     */
    fun anchorInvoke(block: () -> Unit) {
        handler.post(block)
    }

    /**
     * Loads the anchors of [placementIds] (one slot per network) and then runs [done]; without [check] it runs
     * [done] at once.
     */
    fun preAnchorData(activity: Activity, placementIds: List<String>, check: Boolean, done: () -> Unit) {
        // [done] is posted here too, so the caller never sees it run inline.
        if (!check || placementIds.isEmpty()) {
            anchorInvoke(done)
            return
        }
        AdManager.load(placementIds.toTypedArray(), object : AdLoadListener {
            override fun onLoadEmpty() = anchorInvoke(done)

            override fun onLoadFailed(ids: Array<out String?>, message: String?, throwable: Throwable?) = anchorInvoke(done)

            override fun onLoadSuccessful(ad: MutableList<AdGroup>) {
                // Only the first slot of each adSlot is kept, one anchor per network.
                val anchors = ad.flatMap { it.list ?: emptyList() }.distinctBy { it.adSlot }
                if (anchors.isEmpty()) return anchorInvoke(done)
                val counter = Ref.IntRef()
                for (info in anchors) {
                    val holder = RewardLoader(activity).createAd(info)
                    // A slot whose holder cannot be made counts as answered, so the counter can
                    // still reach anchors.size.
                    if (holder == null) {
                        counter.element += 1
                        if (counter.element >= anchors.size) anchorInvoke(done)
                        continue
                    }
                    val filter = AdnFilterCallback(holder, counter, anchors, done)
                    holder.loadAd(AdCallback(info) { filter(it) })
                }
            }
        })
    }
}
