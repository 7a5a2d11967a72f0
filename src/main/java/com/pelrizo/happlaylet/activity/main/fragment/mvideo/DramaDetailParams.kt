package com.pelrizo.happlaylet.activity.main.fragment.mvideo

import com.bytedance.sdk.djx.interfaces.listener.IDJXDramaUnlockListener

/**
 * The unlock steps of a drama player, handed on to [listener].
 */
class DramaDetailParams(listener: IDJXDramaUnlockListener) : IDJXDramaUnlockListener by listener
