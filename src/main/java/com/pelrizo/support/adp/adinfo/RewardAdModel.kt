/*
 * Wraps an ad object and digs a JSON record out of it by walking the keys "a", "c" and "o", then
 * taking "M" or else "L", and keeps that record in adInfoTemp. Each getter reads one app field
 * from the record. It tries a fixed list of keys in order and returns the first non-blank value,
 * or "" when none match or the record is absent. rewardReport gathers those values and picks a
 * download or browser action type. It then sends everything through AdReportApi. The getters
 * depend on init having run, so a failed lookup makes every one of them return "".
 */
package com.pelrizo.support.adp.adinfo

import com.pelrizo.support.ad.base.AdActionType
import com.pelrizo.support.ad.base.i.AdFormType
import com.pelrizo.support.ad.base.i.AdInfoAccessor
import com.pelrizo.support.ad.base.i.SourceType
import com.pelrizo.support.ad.base.model.AdInfoModel
import com.pelrizo.support.adp.AdpApp
import com.pelrizo.support.adp.api.AdReportApi
import com.pelrizo.support.adp.filter.AppInstallChecker
import com.pelrizo.support.data.ServiceFactory
import org.json.JSONObject
import com.pelrizo.support.data.IgnoreCallback

// 激励广告信息的解析与上报
class RewardAdModel(
    ad: Any?,
    adId: String,
    adFormType: AdFormType = AdFormType.REWARD,
    sourceType: SourceType = SourceType.GDT
) : AdInfoAccessor {
    /**
     * Holds the JSONObject chosen in init, or stays null when the lookup fails; every getter casts
     * it to JSONObject, and a failed cast is caught, so the getter falls through to "".
     */
    var adInfoTemp: Any? = null
    override val ad: Any?
    override val adId: String
    override val adFormType: AdFormType
    override val sourceType: SourceType

    /**
     * Assigns the overridden properties before the lookup, so they are set even if the lookup
     * below throws.
     */
    init {
        this.ad = ad
        this.adId = adId
        this.adFormType = adFormType
        this.sourceType = sourceType
        // Any failure while reading nested fields is swallowed, which leaves adInfoTemp null
        // instead of breaking construction.
        try {
            // 逐层取出广告对象内部的 JSON 信息，优先取 "M"，否则取 "L"
            var level1: Any? = ad?.let { AdFieldReader.getAdAppNameForKeyAllParent("a", it) }
            // A null at any level stops the descent, so a partial chain leaves adInfoTemp null.
            if (level1!=null) {
                var level2: Any? = AdFieldReader.getAdAppNameForKeyAllParent("c", level1)
                level2?.let {
                    var level3: Any? = AdFieldReader.getAdAppNameForKeyAllParent("o", it)
                    if (level3!=null) {
                        var infoM: Any? = AdFieldReader.getAdAppNameForKeyAllParent("M", level3)
                        // "M" wins only when it is a JSONObject; if "M" exists but has another
                        // type, "L" is tried instead.
                        if (infoM!=null && infoM is JSONObject) {
                            adInfoTemp = infoM as JSONObject
                        } else {
                            var infoL: Any? = AdFieldReader.getAdAppNameForKeyAllParent("L", level3)
                            if (infoL!=null && infoL is JSONObject) {
                                adInfoTemp = infoL as JSONObject
                            }
                        }
                    }
                }
            }
        } catch (t: Throwable) {

        }
    }

    /**
     * Returns the "rl" value of the record; optString yields "" for a missing key, so blank and
     * missing both end at the final "".
     */
    private fun getAdH5(): String {
        try {
            adInfoTemp?.let {
                var rl = (it as JSONObject).optString("rl")
                if (!rl.isNullOrBlank()) {
                    return rl
                }
            }
        } catch (t: Throwable) {

        }
        return ""
    }

    /**
     * Same pattern as getAdH5 but for the "video" key, used as the material field of the report.
     */
    private fun getAdMaterial(): String {
        try {
            adInfoTemp?.let {
                var video = (it as JSONObject).optString("video")
                if (!video.isNullOrBlank()) {
                    return video
                }
            }
        } catch (t: Throwable) {

        }
        return ""
    }


    override fun insertAdMaterialDb() {
        super.insertAdMaterialDb()
    }

    override fun updateSavePath(path: String?) {
        super.updateSavePath(path)
    }

    /**
     * Interface defaults are kept unchanged; these overrides only forward to super.
     */
    override val adInfoModel: AdInfoModel
        get() = super.adInfoModel
    /**
     * Yields 3 when the package name from getAdBundle is installed and 4 otherwise; getAdBundle
     * ignores its argument, so passing null is harmless.
     */
    val gTAdType: Int
        get() = if (AppInstallChecker.isAppInstalled(
                getAdBundle(
                    null
                )
            )
        ) 3 else 4

    /**
     * Tries ext.app_channel_info.author_name first, then top-level corporation_name. For example,
     * a record without "ext" makes getJSONObject throw, the catch skips to the second try, and
     * corporation_name "Foo" is returned.
     */
    override fun getAdCompany(ad: Any?): String {
        try {
            adInfoTemp?.let {
                var author_name = (it as JSONObject).
                getJSONObject("ext").
                getJSONObject("app_channel_info").
                optString("author_name")
                if (!author_name.isNullOrBlank()) {
                    return author_name
                }
            }
        } catch (t: Throwable) {

        }
        // Each fallback has its own try so a throw in one lookup does not skip the later ones.
        try {
            adInfoTemp?.let {
                var corporation_name = (it as JSONObject).optString("corporation_name")
                if (!corporation_name.isNullOrBlank()) {
                    return corporation_name
                }
            }
        } catch (t: Throwable) {

        }
        return ""
    }

    /**
     * Package name candidates in order: top-level "packagename", then ext.packagename, then
     * ext.pkg_name; the first non-blank value wins.
     */
    override fun getAdBundle(ad: Any?): String {
        try {
            adInfoTemp?.let {
                var bundleName = (it as JSONObject).optString("packagename")
                if (!bundleName.isNullOrBlank()) {
                    return bundleName
                }
            }
        } catch (t: Throwable) {

        }
        try {
            adInfoTemp?.let {
                var bundleName = (it as JSONObject).getJSONObject("ext").optString("packagename")
                if (!bundleName.isNullOrBlank()) {
                    return bundleName
                }
            }
        } catch (t: Throwable) {

        }
        try {
            adInfoTemp?.let {
                var bundleName = (it as JSONObject).getJSONObject("ext").optString("pkg_name")
                if (!bundleName.isNullOrBlank()) {
                    return bundleName
                }
            }
        } catch (t: Throwable) {

        }
        return ""
    }

    /**
     * Version comes from ext.app_channel_info.version_name, falling back to ext.appvername.
     */
    override fun getAdVersion(ad: Any?): String {
        try {
            adInfoTemp?.let {
                var version_name = (it as JSONObject).
                getJSONObject("ext").
                getJSONObject("app_channel_info").
                optString("version_name")
                if (!version_name.isNullOrBlank()) {
                    return version_name
                }
            }
        } catch (t: Throwable) {

        }
        try {
            adInfoTemp?.let {
                var appvername = (it as JSONObject).getJSONObject("ext").optString("appvername")
                if (!appvername.isNullOrBlank()) {
                    return appvername
                }
            }
        } catch (t: Throwable) {

        }
        return ""
    }

    /**
     * Name prefers top-level corporate_image_name, then ext.app_channel_info.app_name, then
     * ext.appname.
     */
    override fun getAdName(ad: Any?): String {
        try {
            adInfoTemp?.let {
                var appName = (it as JSONObject).optString("corporate_image_name")
                if (!appName.isNullOrBlank()) {
                    return appName
                }
            }
        } catch (t: Throwable) {

        }
        try {
            adInfoTemp?.let {
                var appName = (it as JSONObject).
                getJSONObject("ext").
                getJSONObject("app_channel_info").
                optString("app_name")
                if (!appName.isNullOrBlank()) {
                    return appName
                }
            }
        } catch (t: Throwable) {

        }
        try {
            adInfoTemp?.let {
                var appName = (it as JSONObject).
                getJSONObject("ext").
                optString("appname")
                if (!appName.isNullOrBlank()) {
                    return appName
                }
            }
        } catch (t: Throwable) {

        }
        return ""
    }

    /**
     * Four fallbacks: ext.endcard_info.desc, desc, txt, then corporate_image_name. With only
     * corporate_image_name present, the description equals the name returned by getAdName.
     */
    override fun getAdDesc(ad: Any?): String {
        try {
            adInfoTemp?.let {
                var desc = (it as JSONObject).
                getJSONObject("ext").
                getJSONObject("endcard_info").
                optString("desc")
                if (!desc.isNullOrBlank()) {
                    return desc
                }
            }
        } catch (t: Throwable) {

        }
        try {
            adInfoTemp?.let {
                var desc = (it as JSONObject).optString("desc")
                if (!desc.isNullOrBlank()) {
                    return desc
                }
            }
        } catch (t: Throwable) {

        }
        try {
            adInfoTemp?.let {
                var txt = (it as JSONObject).optString("txt")
                if (!txt.isNullOrBlank()) {
                    return txt
                }
            }
        } catch (t: Throwable) {

        }
        try {
            adInfoTemp?.let {
                var corporate_image_name = (it as JSONObject).
                optString("corporate_image_name")
                if (!corporate_image_name.isNullOrBlank()) {
                    return corporate_image_name
                }
            }
        } catch (t: Throwable) {

        }
        return ""
    }

    /**
     * Icon order: ext.applogo, then corporate_logo, then ext.endcard_info.img2.
     */
    override fun getAdIcon(ad: Any?): String {
        try {
            adInfoTemp?.let {
                var applogo = (it as JSONObject).
                getJSONObject("ext").
                optString("applogo")
                if (!applogo.isNullOrBlank()) {
                    return applogo
                }
            }
        } catch (t: Throwable) {

        }
        try {
            adInfoTemp?.let {
                var corporate_logo = (it as JSONObject).optString("corporate_logo")
                if (!corporate_logo.isNullOrBlank()) {
                    return corporate_logo
                }
            }
        } catch (t: Throwable) {

        }
        try {
            adInfoTemp?.let {
                var img2 = (it as JSONObject)
                    .getJSONObject("ext")
                    .getJSONObject("endcard_info")
                    .optString("img2")
                if (!img2.isNullOrBlank()) {
                    return img2
                }
            }
        } catch (t: Throwable) {

        }

        return ""
    }

    /**
     * Only ext.pkgurl is consulted; an empty result here forces the browser action type in
     * rewardReport.
     */
    override fun getAdDownloadUrl(ad: Any?): String {
        try {
            adInfoTemp?.let {
                var pkgurl = (it as JSONObject)
                    .getJSONObject("ext")
                    .optString("pkgurl")
                if (!pkgurl.isNullOrBlank()) {
                    return pkgurl
                }
            }
        } catch (t: Throwable) {

        }

        return ""
    }

    /**
     * Always returns "", so the scheme field of every report is empty.
     */
    fun getAdScheme(): String {
        return ""
    }

    /**
     * Each of these key lookups simply forwards to the interface default with the same key and ad.
     */
    override fun getAppNameForKey(key: String?, ad: Any?): Any? {
        return super.getAppNameForKey(key, ad)

    }

    override fun getAppNameForKeyAllParent(key: String?, ad: Any?): Any? {
        return super.getAppNameForKeyAllParent(key, ad)
    }

    override fun getAppNameForKeySup(key: String?, ad: Any?): Any? {
        return super.getAppNameForKeySup(key, ad)
    }

    override fun getAppNameForKeySup5(key: String?, ad: Any?): Any? {
        return super.getAppNameForKeySup5(key, ad)
    }

    override fun getAppNameForKeySup6(key: String?, ad: Any?): Any? {
        return super.getAppNameForKeySup6(key, ad)
    }
    override fun getAppNameForKeySupSup(key: String?, ad: Any?): Any? {
        return super.getAppNameForKeySupSup(key, ad)
    }

    override fun getAppNameForKeySupSupSup(key: String?, ad: Any?): Any? {
        return super.getAppNameForKeySupSupSup(key, ad)
    }

    override fun getAppNameForKeySupSupSup3(key: String?, ad: Any?): Any? {
        return super.getAppNameForKeySupSupSup3(key, ad)
    }

    /**
     * Reads every field once, then sends them in one report; uuid and adValue are passed through
     * untouched and may be null.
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
        // The channel is the host app's own package name, not the advertised app's.
        val channel = AdpApp.app.packageName
        // Download type needs both a package name and a download URL. For example, bundle "x" with
        // an empty pkgurl gives TYPE_APP_BROWSER. Both getters run a second time here, reading the
        // same record.
        val type: AdActionType =
            if ((getAdBundle(ad).isNotEmpty() && getAdDownloadUrl(ad).isNotEmpty())) {
                AdActionType.TYPE_APP_DOWNLOAD
            } else {
                AdActionType.TYPE_APP_BROWSER
            }
        // The argument order must match uploadAdReport's parameters: adId fills two slots, 1 and a
        // trailing "" are constants. The call is enqueued asynchronously, and its result goes to
        // IgnoreCallback.
        ServiceFactory.create(AdReportApi::class.java)
            .uploadAdReport(
                adId, adValue, sourceType.value, adId, action, type.value.toString(), channel,
                1, adDesc, adMaterial, adScheme, adDownloadUrl, adH5, adName, adBundle,
                adVersion, adCompany, uuid, ""
            ).enqueue(IgnoreCallback())
    }
}
