package com.pelrizo.support.ad.gdt.info

import com.pelrizo.support.ad.base.AdInfo
import com.pelrizo.support.ad.base.AdPlatform

/**
 * A GDT slot as the ad server gives it: [sid] is the position id, [params] the server's request params;
 * [sus]/[cus] are the show/click tracking URLs. The reward's request and transaction ids are kept once known.
 */
class GdtAdInfo(
    override val adKey: String,
    override val sid: String?,
    override val adId: Int?,
    override val gid: String?,
    override val pmt: String,
    override val adnt: String?,
    override val or: String?,
    private val params: Params?,
    private val sus: List<String>?,
    private val cus: List<String>?
) : AdInfo {
    class Params(val tk: String?)

    override val adSlot: String
        get() = AdPlatform.GDT.value

    fun posId(): String = sid ?: ""

    fun adParams(): Params? = params

    fun markExposed() {
        sus?.forEach { trackUrl(replaceMacros(it)) }
    }

    fun markClicked() {
        cus?.forEach { trackUrl(replaceMacros(it)) }
    }

    /** Told the SDK's request id of the loaded ad; nothing reads it, so it is not kept. */
    fun setRequestId(id: String?) {}

    /** Told the reward's transaction id; nothing reads it, so it is not kept. */
    fun setTransId(id: String?) {}

    /**
     * The data that GDT passes on to the server's reward verification: the slot's request JSON.
     */
    fun customData(): String? = buildRequestJson(mapOf("gi" to gid))
}
