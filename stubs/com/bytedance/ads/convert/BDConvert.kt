// Stand-in for ByteDance's conversion SDK (an ad attribution service, not rebuilt here): it only notes that it was
// started.
package com.bytedance.ads.convert

import android.app.Activity
import android.content.Context

object BDConvert {
    var started = false
        private set

    fun init(context: Context, activity: Activity) {
        started = true
    }
}
