package com.pelrizo.support.ad.base

import android.os.Build

import com.bytedance.sdk.b.a.Vlog
import com.google.gson.JsonObject
import com.pelrizo.support.ad.base.event.HashUtils
import com.pelrizo.support.ad.base.task.TaskExecutor
import com.pelrizo.support.ad.base.request.UrlRequest
import com.pelrizo.support.utils.utils.AndroidUtils
import com.pelrizo.support.utils.utils.DeviceInfo
import com.pelrizo.support.utils.utils.log

import java.util.UUID

/**
 * Describes one ad slot and builds its request body, tracking URLs and loader routing from the
 * fields below.
 */
interface AdInfo {

    val adSlot: String
    val sid: String?
    val adId: Int?
    val adKey: String
    val gid: String?
    val pmt: String
    val adnt: String?
    val or: String?

    fun buildRequestJson(
        params: Map<String, String>?,
    ): String {

        // In seconds, not milliseconds: 12_345_678 ms gives 12345. The inner "tt" holds it as a
        // string and the outer "tt" as a number.
        val t = (System.currentTimeMillis() / 1000)
        // The 36-character UUID minus its four dashes leaves 32 hex characters. It is regenerated
        // on every call.
        val guid = UUID.randomUUID().toString().replace("-", "")

        return try {
            JsonObject().apply {

                addProperty("ui", Adm.config.uiProvider.invoke())
                addProperty("gi", guid)
                addProperty("tt", t.toString())
                addProperty("or", or)
                addProperty("ou", DeviceInfo.getIns(Adm.config.application).deviceUuid.toString())
                addProperty("id", adId.toString())
                addProperty("smdid", Adm.config.smdidProvider.invoke())
                addProperty("bn", Adm.config.application.packageName)
                addProperty("eb", AndroidUtils.getExtbFromMetaData(Adm.config.application))

                // Added after the built-in keys. JsonObject.addProperty replaces an existing
                // member, so a caller key such as "tt" overrides the built-in value.
                params?.forEach {
                    addProperty(it.key, it.value)
                }

            }.toString().let {
                // The inner object goes in only as the string returned by Vlog.i. The outer JSON
                // holds just "tt", an optional "dev" and "params".
                JsonObject().apply {
                    addProperty("tt", t)
                    // Present only when Adm.isDev; otherwise the key is absent rather than 0.
                    if (Adm.isDev) {
                        addProperty("dev", 1)
                    }
                    addProperty("params", Vlog.i(Adm.config.application, it))
                }.toString()
            }

        } catch (e: Throwable) {
            // Any throwable, including from the providers, gives an empty string instead of
            // propagating.
            e.printStackTrace().log()
            ""
        }
    }

    private fun getAppId(
        appType: String?,
    ): String? {
        // Codes "2", "3", "4", "5" and "7" select the appid from the matching Adm.appInfo entry.
        // Any other code, or a missing entry, gives null, which replaceMacros turns into "".
        return when (appType) {
            "2" -> {
                Adm.appInfo?.gdt?.appid
            }

            "3" -> {
                Adm.appInfo?.tt?.appid
            }

            "4" -> {
                Adm.appInfo?.ks?.appid
            }

            "5" -> {
                Adm.appInfo?.gm?.appid
            }

            "7" -> {
                Adm.appInfo?.bd?.appid
            }

            else -> {
                null
            }
        }
    }

    fun getLoader(): AdInfo? {
        // The first matching check wins, so this order decides the loader when adKey satisfies
        // several checks.
        return when {
            Adm.adTypes.isGdt(adKey) -> {
                Adm.loaders.gdt()
            }

            Adm.adTypes.isGm(adKey) -> {
                Adm.loaders.gm()
            }

            Adm.adTypes.isBaidu(adKey) -> {
                Adm.loaders.baidu()
            }

            Adm.adTypes.isKuaishou(adKey) -> {
                Adm.loaders.kuaishou()
            }

            Adm.adTypes.isToutiao(adKey) -> {
                Adm.loaders.toutiao()
            }

            Adm.adTypes.isBd(adKey) -> {
                Adm.loaders.bd()
            }

            else -> {
                null
            }
        }
    }

    fun replaceMacros(
        url: String,
        params: Map<String, String>? = null,
    ): String {
        // Each replace runs on the previous result. A macro missing from params, or every caller
        // macro when params is null, becomes "" so no placeholder stays in the URL.
        return url.replace(AdMacro.BID.key, params?.get(AdMacro.BID.key) ?: "")
            .replace(AdMacro.SI.key, params?.get(AdMacro.SI.key) ?: "")
            .replace(AdMacro.BP.key, params?.get(AdMacro.BP.key) ?: "")
            .replace(AdMacro.LWP.key, params?.get(AdMacro.LWP.key) ?: "")
            .replace(AdMacro.SP.key, params?.get(AdMacro.SP.key) ?: "")
            .replace(AdMacro.TOKEN.key, params?.get(AdMacro.TOKEN.key) ?: "")
            .replace(AdMacro.TB.key, params?.get(AdMacro.TB.key) ?: "")
            .replace(AdMacro.BAU.key, params?.get(AdMacro.BAU.key) ?: "")
            .replace(AdMacro.TC.key, params?.get(AdMacro.TC.key) ?: "")
            .replace(AdMacro.BUNDLE.key, Adm.config.application.packageName)
            .replace(AdMacro.EXTB.key, AndroidUtils.getExtbFromMetaData(Adm.config.application))
            .replace(AdMacro.SID.key, sid ?: "")
            .replace(AdMacro.ID.key, adId.toString())
            .replace(
                AdMacro.OPENUDID.key,
                DeviceInfo.getIns(Adm.config.application).deviceUuid.toString()
            )
            .replace(AdMacro.OR.key, or ?: "")
            .replace(AdMacro.GID.key, gid ?: "")
            .replace(AdMacro.BRAND.key, Build.BRAND)
            .replace(AdMacro.MODEL.key, Build.MODEL)
            .replace(AdMacro.CHANNEL.key, AndroidUtils.getApkChannel(Adm.config.application))
            .replace(AdMacro.SCHANNEL.key, Adm.loaders.subChannel ?: "")
            .replace(AdMacro.ADNT.key, adnt ?: "")
            .replace(AdMacro.PMT.key, pmt.toString())
            .replace(AdMacro.AID.key, getAppId(adnt) ?: "")
            .replace(
                AdMacro.UA.key,
                AndroidUtils.getSystemUserAgent(Adm.config.application)
            )
            .replace(
                AdMacro.DH.key,
                Adm.config.application.resources.displayMetrics.heightPixels.toString()
            )
            .replace(
                AdMacro.DW.key,
                Adm.config.application.resources.displayMetrics.widthPixels.toString()
            )
            .replace(AdMacro.OAID.key, AndroidUtils.getOAID(Adm.config.application))
            .replace(AdMacro.ADID.key, AndroidUtils.getAndroidId(Adm.config.application))
            .replace(
                AdMacro.DIMD.key,
                HashUtils.encode(AndroidUtils.getImei(Adm.config.application)).lowercase()
            )
    }

    fun trackUrl(
        url: String,
    ) {
        // The request is only handed to TaskExecutor. No outcome comes back to the caller.
        TaskExecutor.execute(
            UrlRequest(url)
        )
    }

    /**
     * Unlike getLoader, these checks are independent, so a key matching several predicates is sent
     * to every matching loader.
     */
    fun dispatchToLoader() {
        if (Adm.adTypes.isGdt(adKey)) {
            Adm.loaders.requestGdt(this)
        }
        if (Adm.adTypes.isGm(adKey)) {
            Adm.loaders.requestGm(this)
        }
        if (Adm.adTypes.isBaidu(adKey)) {
            Adm.loaders.requestBaidu(this)
        }
        if (Adm.adTypes.isKuaishou(adKey)) {
            Adm.loaders.requestKuaishou(this)
        }
        if (Adm.adTypes.isToutiao(adKey)) {
            Adm.loaders.requestToutiao(this)
        }
        if (Adm.adTypes.isBd(adKey)) {
            Adm.loaders.requestBd(this)
        }
    }
}
