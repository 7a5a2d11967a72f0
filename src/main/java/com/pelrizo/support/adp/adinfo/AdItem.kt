/*
 * Wraps an ad object of unknown type and exposes its details as strings read from one JSON object
 * found inside it. The constructor walks three nested fields of the ad once and stores the JSON in
 * adInfoTemp. Each text getter then reads one key of that JSON, falling back to an empty string
 * when the key is missing, blank or the read throws. Generic key lookups, model building, database
 * writes and save-path updates go to AdInfoAccessor.AdInfoHelper with this item passed in.
 * rewardReport collects the getters' results and sends them in a single asynchronous upload.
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

/**
 * adFormType defaults to REWARD and sourceType to BD; sourceType.value is what rewardReport sends
 * as the source.
 */
class AdItem(
    override val ad: Any?,
    override val adId: String,
    override val adFormType: AdFormType = AdFormType.REWARD,
    override val sourceType: SourceType = SourceType.BD,
) : AdInfoAccessor {

    /**
     * Null unless init resolved every hop to a JSONObject. It is public and mutable, so a later
     * assignment changes what every getter returns, and a non-JSONObject value makes the getters'
     * casts fail into their empty-string fallback.
     */
    var adInfoTemp: Any? = null

    init {
        // Reads the ad's raw info JSON through its internal mAdProd -> B -> ai fields.
        runCatching {
            // A null at any hop ends the chain, and runCatching swallows any exception from a
            // lookup, so in both cases adInfoTemp stays null.
            ad?.let {
                val pObject = AdFieldReader.getAdAppNameForKeyAllParent("mAdProd", it)
                if (pObject != null) {
                    val bObject = AdFieldReader.getAdAppNameForKeyAllParent("B", pObject)
                    if (bObject != null) {
                        val aiObject = AdFieldReader.getAdAppNameForKeyAllParent("ai", bObject)
                        // The type check means the getters' casts to JSONObject can only fail if
                        // adInfoTemp is reassigned later.
                        if (aiObject != null && aiObject is JSONObject) {
                            adInfoTemp = aiObject
                        }
                    }
                }
            }
        }
    }

    override fun getAdVersion(ad: Any?): String {
        return ""
    }

    val adScheme: String
        get() {
            return ""
        }

    private val adH5: String
        get() {
            // The return inside the lambda leaves the getter directly. runCatching only catches a
            // failed cast, which then falls through to the empty string below. Every JSON getter
            // in this class repeats this shape with a different key.
            runCatching {
                adInfoTemp?.let {
                    val obj = (it as JSONObject).optString("surl")
                    if (obj.isNullOrBlank().not()) {
                        return obj
                    }
                }
            }

            return ""
        }

    private val adMaterial: String
        get() {
            runCatching {
                adInfoTemp?.let {
                    val obj = (it as JSONObject).optString("vurl")
                    if (obj.isNullOrBlank().not()) {
                        return obj
                    }
                }
            }


            return ""
        }

    val actUrl: String
        get() {
            runCatching {
                adInfoTemp?.let {
                    val obj = (it as JSONObject).optString("act_url")
                    if (obj.isNullOrBlank().not()) {
                        return obj
                    }
                }
            }


            return ""
        }

    /**
     * Tries appname, then apk_name. A blank value counts as absent, so {appname: " ", apk_name:
     * "Foo"} gives "Foo".
     */
    fun getAdAppName(ad: Any?): String {
        runCatching {
            adInfoTemp?.let {
                val obj = (it as JSONObject).optString("appname")
                if (obj.isNullOrBlank().not()) {
                    return obj
                }
            }
        }
        runCatching {
            adInfoTemp?.let {
                val obj = (it as JSONObject).optString("apk_name")
                if (obj.isNullOrBlank().not()) {
                    return obj
                }
            }
        }


        return ""
    }

    /**
     * The pk value is also what getBdAdType checks for installation and what rewardReport uses to
     * choose the action type.
     */
    override fun getAdBundle(ad: Any?): String {
        runCatching {
            adInfoTemp?.let {
                val obj = (it as JSONObject).optString("pk")
                if (obj.isNullOrBlank().not()) {
                    return obj
                }
            }
        }


        return ""
    }

    override fun getAdCompany(ad: Any?): String {
        runCatching {
            adInfoTemp?.let {
                val obj = (it as JSONObject).optString("publisher")
                if (obj.isNullOrBlank().not()) {
                    return obj
                }
            }
        }


        return ""
    }

    override fun getAdDesc(ad: Any?): String {
        runCatching {
            adInfoTemp?.let {
                val obj = (it as JSONObject).optString("desc")
                if (obj.isNullOrBlank().not()) {
                    return obj
                }
            }
        }
        return ""
    }

    override fun getAdDownloadUrl(ad: Any?): String {
        runCatching {
            adInfoTemp?.let {
                val obj = (it as JSONObject).optString("curl")
                if (obj.isNullOrBlank().not()) {
                    return obj
                }
            }
        }
        return ""
    }

    override fun getAdIcon(ad: Any?): String {
        runCatching {
            adInfoTemp?.let {
                val obj = (it as JSONObject).optString("icon")
                if (obj.isNullOrBlank().not()) {
                    return obj
                }
            }
        }
        return ""
    }

    /**
     * Rebuilt by the helper on every read, with nothing cached on this item.
     */
    override val adInfoModel: AdInfoModel
        get() = AdInfoAccessor.AdInfoHelper.getAdInfoModel(this)

    /**
     * Falls back through appname, apk_name, tit and tit_c in that order. Whenever either of the
     * first two is filled it returns the same as getAdAppName; it returns a title only when both
     * are blank.
     */
    override fun getAdName(ad: Any?): String {
        runCatching {
            adInfoTemp?.let {
                val obj = (it as JSONObject).optString("appname")
                if (obj.isNullOrBlank().not()) {
                    return obj
                }
            }
        }
        runCatching {
            adInfoTemp?.let {
                val obj = (it as JSONObject).optString("apk_name")
                if (obj.isNullOrBlank().not()) {
                    return obj
                }
            }
        }
        runCatching {
            adInfoTemp?.let {
                val obj = (it as JSONObject).optString("tit")
                if (obj.isNullOrBlank().not()) {
                    return obj
                }
            }
        }
        runCatching {
            adInfoTemp?.let {
                val obj = (it as JSONObject).optString("tit_c")
                if (obj.isNullOrBlank().not()) {
                    return obj
                }
            }
        }

        return ""
    }


    /**
     * This and the seven overrides after it pass the key and object straight to the helper along
     * with this item, adding no logic of their own.
     */
    override fun getAppNameForKey(
        key: String?,
        o: Any?
    ): Any? {
        return AdInfoAccessor.AdInfoHelper.getAppNameForKey(this, key, o)
    }

    override fun getAppNameForKeyAllParent(
        key: String?,
        o: Any?
    ): Any? {
        return AdInfoAccessor.AdInfoHelper.getAppNameForKeyAllParent(this, key, o)
    }

    override fun getAppNameForKeySup(
        key: String?,
        o: Any?
    ): Any? {
        return AdInfoAccessor.AdInfoHelper.getAppNameForKeySup(this, key, o)
    }

    override fun getAppNameForKeySup5(
        key: String?,
        o: Any?
    ): Any? {
        return AdInfoAccessor.AdInfoHelper.getAppNameForKeySup5(this, key, o)
    }

    override fun getAppNameForKeySup6(
        key: String?,
        o: Any?
    ): Any? {
        return AdInfoAccessor.AdInfoHelper.getAppNameForKeySup6(this, key, o)
    }

    override fun getAppNameForKeySupSup(
        key: String?,
        o: Any?
    ): Any? {
        return AdInfoAccessor.AdInfoHelper.getAppNameForKeySupSup(this, key, o)
    }

    override fun getAppNameForKeySupSupSup(
        key: String?,
        o: Any?
    ): Any? {
        return AdInfoAccessor.AdInfoHelper.getAppNameForKeySupSupSup(this, key, o)
    }

    override fun getAppNameForKeySupSupSup3(
        key: String?,
        o: Any?
    ): Any? {
        return AdInfoAccessor.AdInfoHelper.getAppNameForKeySupSupSup3(this, key, o)
    }


    /**
     * Returns 3 when the app for the pk bundle is installed and 4 otherwise. When adInfoTemp is
     * null, an empty bundle is still passed to the checker.
     */
    fun getBdAdType(): Int {
        val bundle = getAdBundle(null)
        return if (AppInstallChecker.isAppInstalled(bundle)) {
            3
        } else {
            4
        }
    }

    override fun insertAdMaterialDb() {
        AdInfoAccessor.AdInfoHelper.insertAdMaterialDb(this)
    }

    /**
     * Every value is read fresh, so the report reflects adInfoTemp at call time. The action type
     * is app download only when both pk and curl are non-empty; for example, pk present with curl
     * missing gives browser. The arguments are positional and mostly strings, so their order must
     * match uploadAdReport's parameter list exactly. adId appears in two positions, and 1 is
     * passed as a fixed argument.
     */
    fun rewardReport(action: String, uuid: String?, adValue: String?) {
        val company = getAdCompany(ad)
        val version = getAdVersion(ad)
        val bundle = getAdBundle(ad)
        val name = getAdName(ad)
        val desc = getAdDesc(ad)
        val url = getAdDownloadUrl(ad)
        val packageName = AdpApp.app.packageName
        val actionType = if (bundle.isNotEmpty() && url.isNotEmpty()) {
            AdActionType.TYPE_APP_DOWNLOAD
        } else {
            AdActionType.TYPE_APP_BROWSER
        }
        // enqueue sends the request asynchronously, so rewardReport returns before the upload
        // completes. The response is handled only by IgnoreCallback, and the caller gets no
        // success or failure result.
        ServiceFactory.create(AdReportApi::class.java)
            .uploadAdReport(
                adId, adValue, sourceType.value, adId,
                action, actionType.value.toString(), packageName, 1,
                desc, adMaterial, adScheme, url, adH5, name, bundle, version, company, uuid, actUrl
            ).enqueue(IgnoreCallback())
    }

    override fun updateSavePath(savePath: String?) {
        AdInfoAccessor.AdInfoHelper.updateSavePath(this, savePath)
    }

}
