/*
 * Stores, via DeviceUtils.setChannel, the first non-blank channel found among several sources
 * tried in a fixed order, with the APP_CHANNEL manifest meta-data as the last fallback.
 */
package com.pelrizo.happlaylet.utils

import android.content.Context
import com.bytedance.hume.readapk.HumeSDK
import com.kwai.monitor.payload.TurboHelper
import com.pelrizo.support.utils.utils.DeviceUtils
import vendor.channel.apk.reader.ChannelConfig

object ChannelUtils {
    fun resolveChannel(context: Context) {
        DeviceUtils.setChannel(
            context,
            HumeSDK.getChannel(context).takeIf { !it.isNullOrBlank() }
                ?: try {
                    // Any throwable here counts as no channel, so the chain moves on to the next
                    // source.
                    TurboHelper.getChannel(context).takeIf { !it.isNullOrBlank() }
                } catch (t: Throwable) {
                    null
                }
                ?: ChannelConfig.getChannel(context, "").takeIf { !it.isNullOrBlank() }
                ?: DeviceUtils.getMetaData(context, "APP_CHANNEL", "")
        )
    }
}
