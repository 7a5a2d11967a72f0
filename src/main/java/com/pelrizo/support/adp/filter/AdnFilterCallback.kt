/*
 * Boolean callback that records the ad slot with FilterManager when the flag is false. Once the
 * shared counter reaches the list size, it runs onComplete through FilterManager.anchorInvoke.
 */
package com.pelrizo.support.adp.filter

import com.pelrizo.support.ad.base.AdInfo
import com.pelrizo.support.ad.base.loader.AdLoaderHolder
import kotlin.jvm.internal.Ref

internal class AdnFilterCallback(
    private val holder: AdLoaderHolder<*, *>,
    private val counter: Ref.IntRef,
    private val list: List<AdInfo>,
    private val onComplete: () -> Unit
) : (Boolean) -> Unit {
    override fun invoke(isShowFilter: Boolean) {
        if (!isShowFilter) {
            FilterManager.addFilterAdn(holder.adInfo.adSlot)
        }
        counter.element += 1
        // 全部回调完成后触发
        if (counter.element >= list.size) {
            FilterManager.anchorInvoke(onComplete)
        }
    }
}
