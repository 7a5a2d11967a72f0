package com.pelrizo.support.ad.base.m.i

import com.google.gson.JsonObject
import com.pelrizo.support.ad.base.AdInfo
import com.pelrizo.support.ad.base.AdManager
import com.pelrizo.support.ad.base.model.AdGroup
import com.pelrizo.support.ad.base.model.AdResponse

/**
 * Turns the server's items of one ad key into slots, through the platforms that AdManager has added.
 */
class AdResultBuilder {
    fun build(adKey: String, list: List<JsonObject>, response: AdResponse): AdGroup? {
        val slots = ArrayList<AdInfo>()
        for (item in list) {
            // An item that throws or has no matching platform is skipped, not the whole group.
            runCatching { AdManager.createAdInfo(adKey, item) }.getOrNull()?.let { slots.add(it) }
        }
        // Null only when items came but none became a slot. An empty item list still gives an
        // empty group.
        return if (slots.isEmpty() && list.isNotEmpty()) null else AdGroup(adKey, slots)
    }
}
