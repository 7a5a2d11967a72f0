// Stand-in for the APK channel reader (reads a channel block of a signed APK): the app runs from no APK here, so
// it answers the given default.
package vendor.channel.apk.reader

import android.content.Context

object ChannelConfig {
    @JvmStatic
    fun getChannel(context: Context, defaultChannel: String): String? = defaultChannel
}
