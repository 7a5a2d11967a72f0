/*
 * Passes the SDK's drama-list callback on to a suspended coroutine. On success it resumes with the
 * list as received, null included. On error it resumes with null, so the caller sees the same null
 * for an error and for a null list. When page 1 returns a non-null empty list, it calls
 * ErrorReportManager.reportError() before resuming.
 */
package com.pelrizo.happlaylet.drama

import com.bytedance.sdk.djx.IDJXService
import com.bytedance.sdk.djx.model.DJXDrama
import com.bytedance.sdk.djx.model.DJXError
import com.bytedance.sdk.djx.model.DJXOthers
import com.pelrizo.happlaylet.utils.ErrorReportManager
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume

class DramaListCallback(
    private val continuation: Continuation<List<DJXDrama>?>,
    private val page: Int
) :
    IDJXService.IDJXCallback<List<DJXDrama>?> {

    override fun onSuccess(dramaList: List<DJXDrama>?, others: DJXOthers?) {
        dramaList?.let {
            // A null list skips this check. Only an empty first page is reported, and empty later
            // pages are treated as the normal end of paging.
            if(it.isEmpty()&&page==1){
                ErrorReportManager.reportError()
            }
        }
        continuation.resume(dramaList)
    }

    override fun onError(error: DJXError) {
        continuation.resume(null)
    }
}
