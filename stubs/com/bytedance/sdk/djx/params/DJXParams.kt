// Part of the drama SDK stand-in (see DJXSdk): what the app asks the widget factory for.
package com.bytedance.sdk.djx.params

import android.content.Context
import com.bytedance.sdk.djx.interfaces.listener.IDJXAdListener
import com.bytedance.sdk.djx.interfaces.listener.IDJXDrawListener
import com.bytedance.sdk.djx.model.DJXDrama
import com.bytedance.sdk.djx.model.DJXDramaDetailConfig

/**
 * The player of drama [id], starting at episode [index].
 */
class DJXWidgetDramaDetailParams private constructor(val id: Long, val index: Int, val config: DJXDramaDetailConfig) {
    enum class DJXDramaEnterFrom { DEFAULT, SKIT_MIXED, DRAMA_HISTORY }

    fun currentDuration(duration: Long) = this

    fun fromGid(gid: String) = this

    fun from(from: DJXDramaEnterFrom) = this

    companion object {
        fun obtain(id: Long, index: Int, config: DJXDramaDetailConfig) = DJXWidgetDramaDetailParams(id, index, config)
    }
}

/**
 * The short-video feed: one drama at a time; entering it hands the drama and its episode to [enterDelegate].
 */
class DJXWidgetDrawParams private constructor() {
    var enterDelegate: ((Context, DJXDrama, Int) -> Unit)? = null
        private set

    fun adOffset(offset: Int) = this

    fun drawContentType(type: Int) = this

    fun drawChannelType(type: Int) = this

    fun hideClose(hide: Boolean, listener: android.view.View.OnClickListener?) = this

    fun hideChannelName(hide: Boolean) = this

    fun detailConfig(config: DJXDramaDetailConfig) = this

    fun listener(listener: IDJXDrawListener) = this

    fun adListener(listener: IDJXAdListener) = this

    fun setEnterDelegate(delegate: (Context, DJXDrama, Int) -> Unit) = apply { enterDelegate = delegate }

    companion object {
        fun obtain() = DJXWidgetDrawParams()
    }
}
