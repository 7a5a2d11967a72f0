/*
 * Runs one ad request for a set of ids, turns each returned group into a result through
 * AdResultBuilder, and posts a single outcome to the listener on the AdUtils handler. Success
 * takes priority over failure, and failure over empty. onComplete runs on the calling thread right
 * after the post, possibly before the listener hears anything.
 */
package com.pelrizo.support.ad.base.m

import com.pelrizo.support.ad.base.net.AdFetcher
import com.pelrizo.support.ad.base.m.i.AdResultBuilder
import com.pelrizo.support.ad.base.model.AdGroup
import com.pelrizo.support.ad.base.event.AdUtils
import com.pelrizo.support.ad.base.event.AdUtils.toFixStr
import com.pelrizo.support.utils.utils.DebugFlags

/**
 * 广告加载任务
 * 1. 获取广告数据
 * 2. 将广告数据组装成广告结果
 * 3. 回调加载结果（成功、失败、无数据）
 */
class AdLoadTask(
    private val ids: Array<String>,
    listener: AdLoadListener?,
    private val onComplete: (task: AdLoadTask) -> Unit
) : Runnable {
    // 广告结果组装
    private val resultBuilder = AdResultBuilder()
    /**
     * Cleared after the first notification, so the listener is told at most once; setting it to
     * null before the posted callback runs suppresses that callback.
     */
    var listener: AdLoadListener? = listener

    override fun run() {
        val successGroup = mutableListOf<AdGroup>()
        val failedGroup = mutableListOf<String>()

        try {
            // 请求广告数据
            val response = AdFetcher.fetchAds(ids)

            if (response == null || response.ads.isNullOrEmpty()) {
                DebugFlags.log("返回数据结构不对_${ids.toFixStr()}")
            } else {
                DebugFlags.log("返回成功_${ids.toFixStr()}")

                response.ads.forEach { adGroup ->
                    adGroup.dataList?.list?.let { list ->
                        // 组装广告结果
                        val result = resultBuilder.build(adGroup.adKey, list, response) ?: run {
                            // A group whose result cannot be built is recorded as failed under its
                            // key; groups with a null dataList or list go into neither list.
                            failedGroup.add(adGroup.adKey)
                            null
                        }

                        result?.let { successGroup.add(it) }
                    }
                }
            }

        } catch (e: Exception) {
            // Groups collected before the exception are still reported below.
            DebugFlags.log("", e)
        }

        // 返回分组结果
        if (successGroup.isNotEmpty()) {
            // If any group succeeded, failed keys are not reported. For example, if A is built, B
            // fails and C has no list, only onLoadSuccessful is called, with A.
            AdUtils.getHandler().post { notifySuccess(successGroup) }
        } else if (failedGroup.isNotEmpty()) {
            AdUtils.getHandler().post { notifyFailed(failedGroup) }
        } else {
            AdUtils.getHandler().post { notifyEmpty() }
        }

        // 任务完成
        onComplete.invoke(this)
    }

    private fun notifySuccess(successList: MutableList<AdGroup>) {
        listener?.onLoadSuccessful(successList)
        listener = null
    }

    private fun notifyFailed(failedIds: List<String>) {
        val ids = failedIds.toTypedArray()
        listener?.onLoadFailed(ids, null, null)
        listener = null
    }

    private fun notifyEmpty() {
        listener?.onLoadEmpty()
        listener = null
    }
}
