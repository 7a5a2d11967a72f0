/*
 * Turns any exception left uncaught in the coroutine it is installed on into a toast over the
 * given activity, so a failed history load does not crash the app.
 */
package com.pelrizo.happlaylet.ui.withdraw

import com.pelrizo.happlaylet.utils.ToastUtils

import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.CoroutineExceptionHandler

/**
 * Shows a toast when loading the withdraw history fails.
 */
class CoroutineErrorHandler(
    key: CoroutineExceptionHandler.Key,
    private val activity: WithdrawHisActivity
) :
    AbstractCoroutineContextElement(key), CoroutineExceptionHandler {

    override fun handleException(context: CoroutineContext, exception: Throwable) {
        ToastUtils.showToast(activity, "")
    }
}
