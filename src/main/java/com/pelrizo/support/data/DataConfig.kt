package com.pelrizo.support.data

import android.content.Context
import com.google.gson.GsonBuilder
import com.google.gson.TypeAdapter

/**
 * Built only through Builder. An unset value keeps its default: launch state 0, no domains, no
 * version name, a new GsonBuilder.
 */
class DataConfig private constructor(builder: Builder) {
    val context: Context? = builder.context
    val launchState: Int = builder.launchState
    /**
     * DataManager registers the string adapter on this same builder, so a builder passed in is
     * changed.
     */
    val gsonBuilder: GsonBuilder = builder.gsonBuilder ?: GsonBuilder()
    val domains: List<DomainMapping> = builder.domains
    val stringAdapter: TypeAdapter<String>? = builder.stringAdapter
    val versionName: String = builder.versionName
    val deviceInfoProvider: DeviceInfoProvider? = builder.deviceInfoProvider

    class Builder {
        internal var context: Context? = null
        internal var launchState = 0
        internal var gsonBuilder: GsonBuilder? = null
        internal var domains: List<DomainMapping> = emptyList()
        internal var stringAdapter: TypeAdapter<String>? = null
        internal var versionName = ""
        internal var deviceInfoProvider: DeviceInfoProvider? = null

        fun setDeviceInfoProvider(provider: DeviceInfoProvider) = apply { deviceInfoProvider = provider }

        /**
         * The application context is kept when there is one, so the config does not hold on to an
         * activity.
         */
        fun setContext(context: Context) = apply { this.context = context.applicationContext ?: context }

        fun setLaunchState(state: Int) = apply { launchState = state }

        fun setGsonBuilder(builder: GsonBuilder) = apply { gsonBuilder = builder }

        fun setDomains(list: List<DomainMapping>) = apply { domains = list }

        fun setStringAdapter(adapter: TypeAdapter<String>) = apply { stringAdapter = adapter }

        fun setVersionName(name: String) = apply { versionName = name }

        fun build() = DataConfig(this)
    }
}
