// Part of the drama SDK stand-in (see DJXSdk): the SDK's data types, as the app reads them.
package com.bytedance.sdk.djx.model

import com.bytedance.sdk.djx.interfaces.listener.IDJXAdListener
import com.bytedance.sdk.djx.interfaces.listener.IDJXDramaListener
import com.bytedance.sdk.djx.interfaces.listener.IDJXDramaUnlockListener

/**
 * One drama of the catalogue: [index] is the episode to play (the last watched one in the history), [total] the
 * episodes, [status] 0 when all are out, [type] its category.
 */
class DJXDrama(
    val id: Long,
    val title: String?,
    val coverImage: String,
    val coverImages2: List<DJXCoverImage>?,
    val type: String?,
    val total: Int,
    val status: Int,
    val levelLabel: Int,
    val isPotential: Boolean,
    val favoriteCount: Int,
    var index: Int = 1,
)

class DJXCoverImage(val definition: String?, val url: String?)

class DJXError(val code: Int, val msg: String?)

class DJXOthers

enum class DJXDramaUnlockAdMode { MODE_SPECIFIC }

/**
 * How the player unlocks: the first [freeSet] episodes are free, the others go through [unlockListener].
 */
class DJXDramaDetailConfig private constructor(
    val mode: DJXDramaUnlockAdMode, val freeSet: Int, val unlockListener: IDJXDramaUnlockListener
) {
    var dramaListener: IDJXDramaListener? = null
        private set

    fun hideRewardDialog(hide: Boolean) = this

    fun listener(listener: IDJXDramaListener) = apply { dramaListener = listener }

    fun adListener(listener: IDJXAdListener?) = this

    companion object {
        fun obtain(mode: DJXDramaUnlockAdMode, freeSet: Int, unlockListener: IDJXDramaUnlockListener) =
            DJXDramaDetailConfig(mode, freeSet, unlockListener)
    }
}
