package com.pelrizo.support.ad.base

import android.app.Application
import android.content.ClipboardManager
import android.content.Context
import com.pelrizo.support.ad.base.fuse.FuseConfig
import com.pelrizo.support.ad.base.provider.AdPlatformProvider

/**
 * What the host app hands the ad library: its application and name, the providers of its ids, and the
 * settings of the fuse, the reward timeout and the platforms to leave out.
 */
class AdConfig private constructor(builder: Builder) {
    /**
     * Checked here, so build() without setApplication throws at once rather than on first use.
     */
    val application: Application = builder.application ?: throw IllegalStateException("AdConfig needs an application")
    val appName: String = builder.appName
    /**
     * Each provider is called on every read, not once at build, so it can return values that
     * change after init.
     */
    val deviceIdProvider: () -> String = builder.deviceIdProvider
    val installIdProvider: () -> String = builder.installIdProvider
    val tokenProvider: () -> String = builder.tokenProvider
    val userIdProvider: () -> String = builder.userIdProvider
    val userTagProvider: () -> String = builder.userTagProvider
    val fuseCountProvider: () -> Int = builder.fuseCountProvider
    val fuseTimeProvider: () -> Long = builder.fuseTimeProvider
    val rewardTimeoutProvider: () -> Int = builder.rewardTimeoutProvider
    val fuseConfigProvider: () -> FuseConfig = builder.fuseConfigProvider
    val filteredPlatformsProvider: () -> List<Class<out AdPlatformProvider>> = builder.filteredPlatformsProvider

    /**
     * The text on the clipboard, for the mantle's prompt request.
     */
    val clipboardTextProvider: () -> String? = {
        val manager = application.getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager
        manager?.primaryClip?.takeIf { it.itemCount > 0 }?.getItemAt(0)?.text?.toString()
    }

    /**
     * Every field but the application has a default, so an id provider that is never set gives an
     * empty string.
     */
    class Builder {
        internal var application: Application? = null
        internal var appName = ""
        internal var deviceIdProvider: () -> String = { "" }
        internal var installIdProvider: () -> String = { "" }
        internal var tokenProvider: () -> String = { "" }
        internal var userIdProvider: () -> String = { "" }
        internal var userTagProvider: () -> String = { "" }
        /**
         * By default, 5 failures within 600 seconds stop an ad code. CircuitBreaker multiplies the
         * fuse time by 1000, so it is in seconds.
         */
        internal var fuseCountProvider: () -> Int = { 5 }
        internal var fuseTimeProvider: () -> Long = { 600L }
        internal var rewardTimeoutProvider: () -> Int = { 10 }
        /**
         * An empty rule list leaves every platform on the fuse count and time above.
         */
        internal var fuseConfigProvider: () -> FuseConfig = { FuseConfig(mutableListOf()) }
        /**
         * AdManager.addPlatform compares exact classes, so a subclass of a filtered provider is
         * not filtered.
         */
        internal var filteredPlatformsProvider: () -> List<Class<out AdPlatformProvider>> = { emptyList() }

        fun setApplication(application: Application) = apply { this.application = application }
        fun setAppName(name: String) = apply { appName = name }
        fun setDeviceIdProvider(provider: () -> String) = apply { deviceIdProvider = provider }
        fun setInstallIdProvider(provider: () -> String) = apply { installIdProvider = provider }
        fun setTokenProvider(provider: () -> String) = apply { tokenProvider = provider }
        fun setUserIdProvider(provider: () -> String) = apply { userIdProvider = provider }
        fun setUserTagProvider(provider: () -> String) = apply { userTagProvider = provider }
        fun setFuseCountProvider(provider: () -> Int) = apply { fuseCountProvider = provider }
        fun setFuseTimeProvider(provider: () -> Long) = apply { fuseTimeProvider = provider }
        fun setRewardTimeoutProvider(provider: () -> Int) = apply { rewardTimeoutProvider = provider }
        fun setFuseConfigProvider(provider: () -> FuseConfig) = apply { fuseConfigProvider = provider }
        fun setFilteredPlatformsProvider(provider: () -> List<Class<out AdPlatformProvider>>) =
            apply { filteredPlatformsProvider = provider }

        /**
         * Throws IllegalStateException when no application was set.
         */
        fun build() = AdConfig(this)
    }
}
