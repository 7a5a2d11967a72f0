// Part of the ad-hub SDK stand-in (see AdSdkHelper): the device tokens it would hold; it has none.
package sdk.hub.core.device

import android.content.Context

object TokenProvider {
    @JvmStatic
    fun getTokenMap(context: Context): Map<String, String>? = null
}
