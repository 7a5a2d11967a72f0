/*
 * Wraps a reward ad with its id, form type and source. On construction it follows a fixed chain of
 * keyed AdFieldReader lookups to reach one nested object, which it stores in adInfo. Each string
 * getter starts from adInfo, tries one or more key paths in order, and returns the first non-blank
 * String it finds, or an empty string. getMdInfo reads a JSON object one lookup below adInfo and
 * gives the ad's own request id priority. rewardReport collects the getter results, the host
 * package name and an action type into one enqueued upload.
 */
package com.pelrizo.support.adp.adinfo

import com.bytedance.sdk.openadsdk.TTRewardVideoAd
import com.pelrizo.support.ad.base.AdActionType
import com.pelrizo.support.ad.base.i.AdFormType
import com.pelrizo.support.ad.base.i.AdInfoAccessor
import com.pelrizo.support.ad.base.i.SourceType
import com.pelrizo.support.ad.base.model.AdInfoModel
import com.pelrizo.support.adp.AdpApp
import com.pelrizo.support.adp.api.AdReportApi
import com.pelrizo.support.data.ServiceFactory
import org.json.JSONObject
import com.pelrizo.support.data.IgnoreCallback

class RewardAdWrapper(
    override val ad: Any?,
    override val adId: String,
    override val adFormType: AdFormType = AdFormType.REWARD,
    override val sourceType : SourceType = SourceType.PANGlE
    ) : AdInfoAccessor {

    /**
     * Set only by the init block. It stays null if any lookup in the chain yields null or throws;
     * then every getter returns an empty string, and getMdInfo can fill only the request id, from
     * the ad's media extra info.
     */
    var adInfo: Any? = null

    init {
        // 从广告对象的内部字段中逐层取出广告数据对象
        runCatching {
            ad?.let {
                AdFieldReader.getAdAppNameForKeyAllParent("g", it)?.let {
                    AdFieldReader.getAdAppNameForKeyAllParent("g", it)?.let {
                        val list = AdFieldReader.getAdAppNameForKeyAllParent("ro", it) as List<*>
                        // Only the first element of the list is followed; an empty list ends the
                        // chain and leaves adInfo null.
                        list.takeIf { l -> l.isNotEmpty() }?.get(0)?.let {
                            AdFieldReader.getAdAppNameForKeyAllParent("gj", it)?.let {
                                AdFieldReader.getAdAppNameForKeyAllParent("i", it)?.let {
                                    AdFieldReader.getAdAppNameForKeyAllParent("g", it)?.let {
                                        AdFieldReader.getAdAppNameForKeyAllParent("zc", it)?.let {
                                            adInfo = it
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }


    /**
     * Each getter returns from inside runCatching through a non-local return. If a lookup throws,
     * the exception is caught and control falls through to the next path or to the empty-string
     * default.
     */
    override fun getAdDownloadUrl(ad: Any?): String {
        runCatching {
            adInfo?.let { info ->
                AdFieldReader.getAdAppNameForKeyAllParent("o", info)?.let {
                    AdFieldReader.getAdAppNameForKeyAllParent("g", it)?.let {
                        // A result that is not a String, or is blank, is treated the same as a
                        // missing one.
                        if (it is String && !it.isBlank()) return it
                    }
                }
            }
        }
        return ""
    }

    /**
     * Three sources are tried in order: two two-step key paths, then the soft_ad_source entry of a
     * map. The first non-blank String wins.
     */
    override fun getAdName(ad: Any?): String {
        runCatching {
            adInfo?.let { info ->
                AdFieldReader.getAdAppNameForKeyAllParent("sg", info)?.let {
                    AdFieldReader.getAdAppNameForKeyAllParent("gj", it)?.let {
                        if (it is String && !it.isBlank()) return it
                    }
                }
            }
        }
        runCatching {
            adInfo?.let { info ->
                AdFieldReader.getAdAppNameForKeyAllParent("o", info)?.let {
                    AdFieldReader.getAdAppNameForKeyAllParent("zc", it)?.let {
                        if (it is String && !it.isBlank()) return it
                    }
                }
            }
        }
        // This last source needs the lookup result to be a HashMap; the safe cast skips any other
        // type instead of throwing.
        runCatching {
            adInfo?.let { info ->
                AdFieldReader.getAdAppNameForKeyAllParent("oa", info)?.let { obj ->
                    (obj as? HashMap<*, *>)?.let { h ->
                        h["soft_ad_source"]?.let {
                            if (it is String && !it.isBlank()) {
                                return it
                            }
                        }
                    }
                }
            }
        }
        return ""
    }

    /**
     * Starts from the same first key as getAdName's first source, getAdVersion and getAdBundle,
     * and differs only in the second key.
     */
    override fun getAdCompany(ad: Any?): String {
        runCatching {
            adInfo?.let { info ->
                AdFieldReader.getAdAppNameForKeyAllParent("sg", info)?.let {
                    AdFieldReader.getAdAppNameForKeyAllParent("i", it)?.let {
                        if (it is String && !it.isBlank()) return it
                    }
                }
            }
        }
        return ""
    }

    override fun getAdVersion(ad: Any?): String {
        runCatching {
            adInfo?.let { info ->
                AdFieldReader.getAdAppNameForKeyAllParent("sg", info)?.let {
                    AdFieldReader.getAdAppNameForKeyAllParent("g", it)?.let {
                        if (it is String && !it.isBlank()) return it
                    }
                }
            }
        }
        return ""
    }

    /**
     * Falls back to a second path under the first key that getAdDownloadUrl and getAdName's second
     * source also use.
     */
    override fun getAdBundle(ad: Any?): String {
        runCatching {
            adInfo?.let { info ->
                AdFieldReader.getAdAppNameForKeyAllParent("sg", info)?.let {
                    AdFieldReader.getAdAppNameForKeyAllParent("t", it)?.let {
                        if (it is String && !it.isBlank()) return it
                    }
                }
            }
        }
        runCatching {
            adInfo?.let { info ->
                AdFieldReader.getAdAppNameForKeyAllParent("o", info)?.let {
                    AdFieldReader.getAdAppNameForKeyAllParent("i", it)?.let {
                        if (it is String && !it.isBlank()) return it
                    }
                }
            }
        }
        return ""
    }

    /**
     * Unlike the two-step getters, each of these three sources is a single lookup made directly on
     * adInfo.
     */
    override fun getAdDesc(ad: Any?): String {
        runCatching {
            adInfo?.let { info ->
                AdFieldReader.getAdAppNameForKeyAllParent("b", info)?.let {
                    if (it is String && !it.isBlank()) return it
                }
            }
        }
        runCatching {
            adInfo?.let { info ->
                // uw
                AdFieldReader.getAdAppNameForKeyAllParent("uw", info)?.let {
                    if (it is String && !it.isBlank()) return it
                }
            }
        }
        // The key that yielded a List in the init chain is read here on adInfo, where only a
        // non-blank String result is accepted.
        runCatching {
            adInfo?.let { info ->
                // ro
                AdFieldReader.getAdAppNameForKeyAllParent("ro", info)?.let {
                    if (it is String && !it.isBlank()) return it
                }
            }
        }
        return ""
    }

    override fun getAdIcon(ad: Any?): String {
        runCatching {
            adInfo?.let { info ->
                AdFieldReader.getAdAppNameForKeyAllParent("r", info)?.let {
                    AdFieldReader.getAdAppNameForKeyAllParent("g", it)?.let {
                        if (it is String && !it.isBlank()) return it
                    }
                }
            }
        }
        return ""
    }

    /**
     * getAdH5, getAdScheme and getAdMaterial are not interface overrides and take no ad argument;
     * rewardReport calls them alongside the overridden getters.
     */
    fun getAdH5(): String {
        runCatching {
            adInfo?.let { info ->
                AdFieldReader.getAdAppNameForKeyAllParent("fy", info)?.let {
                    if (it is String && !it.isBlank()) return it
                }
            }
        }
        return ""
    }

    fun getAdScheme(): String {
        runCatching {
            adInfo?.let { info ->
                AdFieldReader.getAdAppNameForKeyAllParent("an", info)?.let {
                    if (it is String && !it.isBlank()) return it
                }
            }
        }
        return ""
    }

    /**
     * The only three-step path in the file; a null at any step ends in an empty string.
     */
    fun getAdMaterial(): String {
        runCatching {
            adInfo?.let { info ->
                AdFieldReader.getAdAppNameForKeyAllParent("xc", info)?.let {
                    AdFieldReader.getAdAppNameForKeyAllParent("g", it)?.let {
                        AdFieldReader.getAdAppNameForKeyAllParent("e", it)?.let {
                            if (it is String && !it.isBlank()) return it
                        }
                    }
                }
            }
        }
        return ""
    }


    /**
     * 获取广告的adModel
     * @return [AdInfoModel]
     */
    override val adInfoModel: AdInfoModel get() = super.adInfoModel


    /**
     * These overrides only delegate to the AdInfoAccessor defaults and add no behavior of their
     * own.
     */
    override fun getAppNameForKey(keyword: String?, value: Any?): Any? = super.getAppNameForKey(keyword, value)

    override fun getAppNameForKeySup(keyword: String?, value: Any?): Any? = super.getAppNameForKeySup(keyword, value)

    override fun getAppNameForKeySupSup(keyword: String?, value: Any?): Any? = super.getAppNameForKeySupSup(keyword, value)

    override fun getAppNameForKeySupSupSup(keyword: String?, value: Any?): Any? = super.getAppNameForKeySupSupSup(keyword, value)

    override fun getAppNameForKeySupSupSup3(keyword: String?, value: Any?): Any? = super.getAppNameForKeySupSupSup3(keyword, value)

    override fun getAppNameForKeySup5(keyword: String?, value: Any?): Any? = super.getAppNameForKeySup5(keyword, value)

    override fun getAppNameForKeySup6(keyword: String?, value: Any?): Any? = super.getAppNameForKeySup6(keyword, value)

    override fun getAppNameForKeyAllParent(keyword: String?, value: Any?): Any? = super.getAppNameForKeyAllParent(keyword, value)

    override fun updateSavePath(savePath: String?) = super.updateSavePath(savePath)

    override fun insertAdMaterialDb() = super.insertAdMaterialDb()


    /**
     * Holds the six identifiers that getMdInfo reads; any of them may be null.
     */
    data class MdInfoModel(
        val mdReqId: String?,
        val mdDeviceId: String?,
        val mdAdId: String?,
        val mdOaId: String?,
        val mdCid: String?,
        val mdGlobalDid: String?
    ) {
    }

    /**
     * The request id comes first from the ad's media extra info, and the JSON req_id is used only
     * when that is null or blank. For example, request_id "r1" with req_id "r2" keeps "r1"; with
     * no request_id the result becomes "r2".
     */
    fun getMdInfo(): MdInfoModel {
        var mdReqId: String? = null
        var mdDeviceId: String? = null
        var mdAdId : String? = null
        var mdOaId: String? = null
        var mdCid: String? = null
        var mdGlobalDid: String? = null

        // If ad is not a TTRewardVideoAd, the safe cast gives null and the request id can only
        // come from the JSON.
        val rewardAd = ad as? TTRewardVideoAd
        if (rewardAd != null) {
            mdReqId = rewardAd.mediaExtraInfo?.get("request_id")?.toString()
        }

        try {
            // The cast to JSONObject? throws if the lookup returns another type. The empty catch
            // then lets the method return what it has so far, so a request id taken from the ad
            // survives.
            val md = this.adInfo?.let {
                AdFieldReader.getAdAppNameForKeyAllParent("v", it)
            } as JSONObject?
            if (md != null) {
                if (mdReqId.isNullOrBlank()) {
                    mdReqId = md.opt("req_id")?.toString()
                }
                // A missing key leaves only its own field null.
                mdDeviceId = md.opt("device_id")?.toString()
                mdAdId = md.opt("ad_id")?.toString()
                mdOaId = md.opt("oaid")?.toString()
                mdCid = md.opt("cid")?.toString()
                mdGlobalDid = md.opt("global_did")?.toString()
            }
        } catch (igno: Throwable) {

        }
        return MdInfoModel(mdReqId, mdDeviceId, mdAdId, mdOaId, mdCid, mdGlobalDid)
    }

    /**
     * Every field is gathered synchronously on the calling thread before the upload is built; each
     * getter result, including an empty string, is sent as is.
     */
    fun rewardReport(action: String, uuid: String?, adValue: String?) {

        val adCompany = getAdCompany(ad)
        val adVersion = getAdVersion(ad)
        val adBundle = getAdBundle(ad)
        val adName = getAdName(ad)
        val adDesc = getAdDesc(ad)
        val adH5 = getAdH5()
        val adDownloadUrl = getAdDownloadUrl(ad)
        val adMaterial = getAdMaterial()
        val adScheme = getAdScheme()
        // This is the host app's own package name, not the advertised app's bundle.
        val pkName = AdpApp.app.packageName
        // The download type is chosen only when both a bundle and a download URL were found. For
        // example, a bundle with an empty download URL gives the browser type.
        val actionType = if (getAdBundle(ad).isNotEmpty() && getAdDownloadUrl(ad).isNotEmpty()) {
            AdActionType.TYPE_APP_DOWNLOAD.value
        } else {
            AdActionType.TYPE_APP_BROWSER.value
        }

        var adId = this.adId
        val sourceTypeVal = sourceType.value

        // this.adId fills two argument positions, and the constant 1 and the empty string fill
        // fixed positions. enqueue hands the outcome to an IgnoreCallback instance.
        ServiceFactory.create(AdReportApi::class.java).uploadAdReport(
            this.adId, adValue, sourceTypeVal, adId, action, actionType.toString(), pkName,
            1, adDesc, adMaterial, adScheme, adDownloadUrl, adH5, adName, adBundle, adVersion, adCompany, uuid, ""
        ).enqueue(IgnoreCallback())
    }
}
