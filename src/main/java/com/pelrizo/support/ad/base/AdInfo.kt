/*
 * Shared behaviour for ad slot descriptions: it builds the request body, expands URL macros, fires
 * tracking URLs and routes an ad to its network's loader. Each method reads process-wide state
 * from AdManager, such as context, config, adTypes, loaders and appInfo, together with the
 * implementing type's own fields, so AdManager must be set up before any of them runs. getLoader
 * and dispatchToLoader both classify adKey through AdManager.adTypes. replaceMacros and
 * buildRequestJson draw on the same device and package values.
 */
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

interface AdInfo {

    val adSlot: String
    /**
     * sid, or, gid and adnt may be null, and replaceMacros substitutes an empty string for each of
     * them.
     */
    val sid: String?
    val adId: Int?
    val adKey: String
    val gid: String?
    val pmt: String
    val adnt: String?
    val or: String?

    fun buildRequestJson(
        params: Map<String, String?>?,
    ): String {

        // Whole seconds, truncated: 12,345 ms gives 12. The same value goes into the inner object
        // as a string and into the outer one as a number.
        val now = (System.currentTimeMillis() / 1000)
        // A random UUID with its hyphens removed, leaving 32 hex characters, so each call gets a
        // fresh gi.
        val guid = UUID.randomUUID().toString().replace("-", "")

        return try {
            JsonObject().apply {

                addProperty("ui", AdManager.getConfig().userIdProvider())
                addProperty("gi", guid)
                addProperty("tt", now.toString())
                addProperty("or", or)
                addProperty("ou", DeviceInfo.getIns(AdManager.getContext()).deviceUuid.toString())
                addProperty("id", adId.toString())
                addProperty("smdid", AdManager.getConfig().deviceIdProvider())
                addProperty("bn", AdManager.getContext().packageName)
                addProperty("eb", AndroidUtils.getExtbFromMetaData(AdManager.getContext()))

                // Caller params are added last, and addProperty replaces an existing key, so a
                // params entry such as "tt" overrides the value set above.
                params?.forEach {
                    addProperty(it.key, it.value)
                }

            }.toString().let {
                JsonObject().apply {
                    addProperty("tt", now)
                    // Present only when AdManager.switchNetwork; otherwise the key is absent rather than 0.
                    if (AdManager.switchNetwork) {
                        addProperty("dev", 1)
                    }
                    // The inner object is serialised to a string and passed through Vlog.i, and
                    // the return value is what the outer body carries under "params".
                    addProperty("params", Vlog.i(AdManager.getContext(), it))
                }.toString()
            }

        } catch (e: Throwable) {
            // Any failure while building, including in Vlog.i or the config providers, makes the
            // method return an empty string instead of throwing.
            e.printStackTrace().log()
            ""
        }
    }

    private fun getAppId(
        appType: String?,
    ): String? {
        // Codes "2", "3", "4", "5" and "7" select the appid from the matching AdManager.appInfo() entry.
        // Any other code, or a missing entry, gives null, which replaceMacros turns into "".
        return when (appType) {
            "2" -> {
                AdManager.appInfo()?.gdt?.appid
            }

            "3" -> {
                AdManager.appInfo()?.tt?.appid
            }

            "4" -> {
                AdManager.appInfo()?.ks?.appid
            }

            "5" -> {
                AdManager.appInfo()?.gm?.appid
            }

            "7" -> {
                AdManager.appInfo()?.bd?.appid
            }

            else -> {
                null
            }
        }
    }

    fun getLoader(): AdInfo? {
        // Branches are checked in order and the first matching type wins, so an adKey accepted by
        // several checks gets only the first loader. A null result means no type matched.
        return when {
            AdManager.adTypes.isGdt(adKey) -> {
                AdManager.loaders.gdt()
            }

            AdManager.adTypes.isGm(adKey) -> {
                AdManager.loaders.gm()
            }

            AdManager.adTypes.isBaidu(adKey) -> {
                AdManager.loaders.baidu()
            }

            AdManager.adTypes.isKuaishou(adKey) -> {
                AdManager.loaders.kuaishou()
            }

            AdManager.adTypes.isToutiao(adKey) -> {
                AdManager.loaders.toutiao()
            }

            AdManager.adTypes.isBd(adKey) -> {
                AdManager.loaders.bd()
            }

            else -> {
                null
            }
        }
    }

    fun replaceMacros(
        url: String,
        params: Map<String, String?>? = null,
    ): String {
        // Replacements run one after another on the result so far, so a value inserted for an
        // earlier macro is scanned again by every later replace. Only the first nine macros come
        // from params, and a missing map or key gives an empty string. The rest come from the
        // device, the package, AdManager and this object's fields. Example: with params null, a
        // url holding the BID and SID keys gets "" in place of BID and the sid value in place of
        // SID.
        return url.replace(AdMacro.BID.key, params?.get(AdMacro.BID.key) ?: "")
            .replace(AdMacro.SI.key, params?.get(AdMacro.SI.key) ?: "")
            .replace(AdMacro.BP.key, params?.get(AdMacro.BP.key) ?: "")
            .replace(AdMacro.LWP.key, params?.get(AdMacro.LWP.key) ?: "")
            .replace(AdMacro.SP.key, params?.get(AdMacro.SP.key) ?: "")
            .replace(AdMacro.TOKEN.key, params?.get(AdMacro.TOKEN.key) ?: "")
            .replace(AdMacro.TB.key, params?.get(AdMacro.TB.key) ?: "")
            .replace(AdMacro.BAU.key, params?.get(AdMacro.BAU.key) ?: "")
            .replace(AdMacro.TC.key, params?.get(AdMacro.TC.key) ?: "")
            .replace(AdMacro.BUNDLE.key, AdManager.getContext().packageName)
            .replace(AdMacro.EXTB.key, AndroidUtils.getExtbFromMetaData(AdManager.getContext()))
            .replace(AdMacro.SID.key, sid ?: "")
            .replace(AdMacro.ID.key, adId.toString())
            .replace(
                AdMacro.OPENUDID.key,
                DeviceInfo.getIns(AdManager.getContext()).deviceUuid.toString()
            )
            .replace(AdMacro.OR.key, or ?: "")
            .replace(AdMacro.GID.key, gid ?: "")
            .replace(AdMacro.BRAND.key, Build.BRAND)
            .replace(AdMacro.MODEL.key, Build.MODEL)
            .replace(AdMacro.CHANNEL.key, AndroidUtils.getApkChannel(AdManager.getContext()))
            .replace(AdMacro.SCHANNEL.key, AdManager.loaders.subChannel ?: "")
            .replace(AdMacro.ADNT.key, adnt ?: "")
            .replace(AdMacro.PMT.key, pmt.toString())
            .replace(AdMacro.AID.key, getAppId(adnt) ?: "")
            .replace(
                AdMacro.UA.key,
                AndroidUtils.getSystemUserAgent(AdManager.getContext())
            )
            .replace(
                AdMacro.DH.key,
                AdManager.getContext().resources.displayMetrics.heightPixels.toString()
            )
            .replace(
                AdMacro.DW.key,
                AdManager.getContext().resources.displayMetrics.widthPixels.toString()
            )
            .replace(AdMacro.OAID.key, AndroidUtils.getOAID(AdManager.getContext()))
            .replace(AdMacro.ADID.key, AndroidUtils.getAndroidId(AdManager.getContext()))
            .replace(
                AdMacro.DIMD.key,
                HashUtils.encode(AndroidUtils.getImei(AdManager.getContext())).lowercase()
            )
    }

    fun trackUrl(
        url: String,
    ) {
        // The request is handed to TaskExecutor and the method returns at once with no result, so
        // callers cannot tell whether the hit succeeded.
        TaskExecutor.execute(
            UrlRequest(url)
        )
    }

    /**
     * Unlike getLoader, each check here is independent, so an adKey matched by more than one type
     * is sent to every matching request method, in this order.
     */
    fun dispatchToLoader() {
        if (AdManager.adTypes.isGdt(adKey)) {
            AdManager.loaders.requestGdt(this)
        }
        if (AdManager.adTypes.isGm(adKey)) {
            AdManager.loaders.requestGm(this)
        }
        if (AdManager.adTypes.isBaidu(adKey)) {
            AdManager.loaders.requestBaidu(this)
        }
        if (AdManager.adTypes.isKuaishou(adKey)) {
            AdManager.loaders.requestKuaishou(this)
        }
        if (AdManager.adTypes.isToutiao(adKey)) {
            AdManager.loaders.requestToutiao(this)
        }
        if (AdManager.adTypes.isBd(adKey)) {
            AdManager.loaders.requestBd(this)
        }
    }
}
