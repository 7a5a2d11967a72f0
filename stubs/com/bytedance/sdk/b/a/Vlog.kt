// Stand-in for the bundled SDK class that hides config text from a reader. Nothing is hidden or revealed here:
// both calls hand the text on unchanged, and the backend stand-in serves plain JSON.
package com.bytedance.sdk.b.a

import android.content.Context

object Vlog {
    @JvmStatic
    fun d(context: Context, text: String): String? = text

    @JvmStatic
    fun i(context: Context, text: String): String = text
}
