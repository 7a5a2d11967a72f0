package com.pelrizo.happlaylet.drama

import com.bytedance.sdk.djx.IDJXService
import com.bytedance.sdk.djx.model.DJXDrama
import com.bytedance.sdk.djx.model.DJXError
import com.bytedance.sdk.djx.model.DJXOthers
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume

/**
 * Resumes with what the SDK answered, or with null on error, like [DramaListCallback] but reporting nothing.
 */
open class ResumeCallback<T>(private val continuation: Continuation<T?>) : IDJXService.IDJXCallback<T?> {
    /**
     * The SDK must call exactly one of these, and only once. The continuation is resumed here, and
     * a second resume of a suspendCoroutine continuation throws.
     */
    override fun onSuccess(data: T?, others: DJXOthers?) = continuation.resume(data)

    /**
     * The error detail is dropped. Callers see null, the same as a successful answer with no data.
     */
    override fun onError(error: DJXError) = continuation.resume(null)
}

/**
 * These subclasses only give each SDK call its own name; they resume exactly as ResumeCallback
 * does.
 */
class DramaByCategoryCallback(continuation: Continuation<List<DJXDrama>?>) : ResumeCallback<List<DJXDrama>>(continuation)

class FavorListCallback(continuation: Continuation<List<DJXDrama>?>) : ResumeCallback<List<DJXDrama>>(continuation)

class DramaHistoryCallback(continuation: Continuation<List<DJXDrama>?>) : ResumeCallback<List<DJXDrama>>(continuation)

class RecommendDramaCallback(continuation: Continuation<List<DJXDrama>?>) : ResumeCallback<List<DJXDrama>>(continuation)

class SearchDramaCallback(continuation: Continuation<List<DJXDrama>?>) : ResumeCallback<List<DJXDrama>>(continuation)

class DramaCategoryCallback(continuation: Continuation<List<String>?>) : ResumeCallback<List<String>>(continuation)

/**
 * Resumes with true once the history is cleared, false on error.
 */
class ClearHistoryCallback(private val continuation: Continuation<Boolean>) : IDJXService.IDJXCallback<List<DJXDrama>> {
    /**
     * The returned list is ignored: success alone means the history was cleared.
     */
    override fun onSuccess(data: List<DJXDrama>, others: DJXOthers?) = continuation.resume(true)

    override fun onError(error: DJXError) = continuation.resume(false)
}
