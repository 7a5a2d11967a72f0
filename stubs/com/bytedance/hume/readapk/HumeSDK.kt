// Stand-in for ByteDance's Hume SDK, which reads the channel written into a signed APK: the app runs from no APK
// here, so it finds none.
package com.bytedance.hume.readapk

import android.content.Context

object HumeSDK {
    @JvmStatic
    fun getChannel(context: Context): String? = null
}
