package com.pelrizo.happlaylet.activity.main.fragment.mvideo

import com.bytedance.sdk.djx.interfaces.listener.IDJXAdListener
import com.bytedance.sdk.djx.interfaces.listener.IDJXDrawListener

/**
 * The feed's listener, standing for [listener] (which may be null).
 */
class DrawListenerProxy(private val listener: IDJXDrawListener?) : IDJXDrawListener

/**
 * The feed's ad listener, standing for [listener] (which may be null).
 */
class AdListenerProxy(private val listener: IDJXAdListener?) : IDJXAdListener
