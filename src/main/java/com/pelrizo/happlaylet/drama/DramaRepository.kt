/*
 * Turns the drama SDK's callback calls into suspend functions. Each one suspends with
 * suspendCoroutine and hands the continuation to a callback object, which resumes it. When
 * DJXSdk.isStartSuccess() is false, each resumes at once with false or null, so callers get the
 * same result for an SDK that has not started as for a failed request. There is no timeout: the
 * caller stays suspended until the SDK calls the callback.
 */
package com.pelrizo.happlaylet.drama

import com.bytedance.sdk.djx.DJXSdk
import com.bytedance.sdk.djx.model.DJXDrama
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

object DramaRepository {

    suspend fun clearHistory(): Boolean {
        // Resumes with false without calling the SDK when it has not started; otherwise
        // ClearHistoryCallback decides the result.
        return suspendCoroutine { continuation ->
            if (DJXSdk.isStartSuccess()) {
                DJXSdk.service().clearDramaHistory(ClearHistoryCallback(continuation))
            } else {
                continuation.resume(false)
            }
        }
    }

    /**
     * This is the only request that uses DramaListCallback, so it is the only one where an empty
     * page 1 triggers an error report.
     */
    suspend fun requestAllDrama(page: Int, pageSize: Int): List<DJXDrama>? {
        return suspendCoroutine { continuation ->
            if (DJXSdk.isStartSuccess()) {
                DJXSdk.service().requestAllDrama(page, pageSize, false, DramaListCallback(continuation,page))
            } else {
                continuation.resume(null)
            }
        }
    }

    suspend fun requestDramaByCategory(
        category: String,
        page: Int,
        pageSize: Int,
        sort: Int = 1
    ): List<DJXDrama>? {
        // The sort argument defaults to 1 and goes to the SDK unchanged.
        return suspendCoroutine { continuation ->
            if (DJXSdk.isStartSuccess()) {
                DJXSdk.service().requestDramaByCategory(category, page, pageSize, sort, DramaByCategoryCallback(continuation))
            } else {
                continuation.resume(null)
            }
        }
    }

    /**
     * Takes no paging arguments and returns the category names as strings, or null.
     */
    suspend fun requestDramaCategoryList(): List<String>? {
        return suspendCoroutine { continuation ->
            if (DJXSdk.isStartSuccess()) {
                DJXSdk.service().requestDramaCategoryList(DramaCategoryCallback(continuation))
            } else {
                continuation.resume(null)
            }
        }
    }

    /**
     * Page and pageSize are passed to the SDK unchanged; nothing here checks their range.
     */
    suspend fun getFavorList(page: Int, pageSize: Int): List<DJXDrama>? {
        return suspendCoroutine { continuation ->
            if (DJXSdk.isStartSuccess()) {
                DJXSdk.service().getFavorList(page, pageSize, FavorListCallback(continuation))
            } else {
                continuation.resume(null)
            }
        }
    }

    /**
     * Follows the same pattern, with DramaHistoryCallback producing the list.
     */
    suspend fun getDramaHistory(page: Int, pageSize: Int): List<DJXDrama>? {
        return suspendCoroutine { continuation ->
            if (DJXSdk.isStartSuccess()) {
                DJXSdk.service().getDramaHistory(page, pageSize, DramaHistoryCallback(continuation))
            } else {
                continuation.resume(null)
            }
        }
    }

    suspend fun requestAllDramaByRecommend(page: Int, pageSize: Int): List<DJXDrama>? {
        return suspendCoroutine { continuation ->
            if (DJXSdk.isStartSuccess()) {
                DJXSdk.service().requestAllDramaByRecommend(page, pageSize, RecommendDramaCallback(continuation))
            } else {
                continuation.resume(null)
            }
        }
    }

    /**
     * The keyword goes to the SDK as given, with no check for blank input.
     */
    suspend fun searchDrama(keyword: String, page: Int, pageSize: Int): List<DJXDrama>? {
        return suspendCoroutine { continuation ->
            if (DJXSdk.isStartSuccess()) {
                DJXSdk.service().searchDrama(keyword, true,page, pageSize, SearchDramaCallback(continuation))
            } else {
                continuation.resume(null)
            }
        }
    }

}
