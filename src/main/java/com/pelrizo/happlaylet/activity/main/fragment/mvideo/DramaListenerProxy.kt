package com.pelrizo.happlaylet.activity.main.fragment.mvideo

import com.bytedance.sdk.djx.interfaces.listener.IDJXDramaListener

/**
 * Hands each player event on to [listener], if there is one.
 */
class DramaListenerProxy(private val listener: IDJXDramaListener?) : IDJXDramaListener {
    /**
     * Each event is passed on as it came, null params included; with a null listener every event
     * is dropped.
     */
    override fun onDJXPageChange(pageIndex: Int, params: Map<String?, Any?>?) {
        listener?.onDJXPageChange(pageIndex, params)
    }

    override fun onDJXVideoPlay(params: Map<String?, Any?>?) {
        listener?.onDJXVideoPlay(params)
    }

    override fun onDJXVideoPause(params: Map<String?, Any?>?) {
        listener?.onDJXVideoPause(params)
    }

    override fun onDJXVideoContinue(params: Map<String?, Any?>?) {
        listener?.onDJXVideoContinue(params)
    }

    override fun onDJXVideoCompletion(params: Map<String?, Any?>?) {
        listener?.onDJXVideoCompletion(params)
    }
}
