// Stand-in for Tongdun's device-fingerprint SDK (a risk service that cannot be had here): for a configured partner
// it makes one blackbox token for this process and hands it to the callback on the main thread.
package cn.tongdun.android.shell

import android.content.Context
import android.os.Handler
import android.os.Looper
import java.util.UUID

object FMAgent {
    class Builder {
        internal var partner = ""
        internal var callback: ((String) -> Unit)? = null

        fun production(production: Boolean) = this

        fun partner(partner: String) = apply { this.partner = partner }

        fun callback(callback: (String) -> Unit) = apply { this.callback = callback }
    }

    private var blackbox = ""

    @JvmStatic
    fun init(context: Context, builder: Builder) {
        if (builder.partner.isBlank()) return
        if (blackbox.isEmpty()) blackbox = "td-" + UUID.randomUUID().toString().replace("-", "")
        Handler(Looper.getMainLooper()).post { builder.callback?.invoke(blackbox) }
    }

    @JvmStatic
    fun onEvent(context: Context): String = blackbox
}
