/*
 * Wraps a reward ad object, pulls app metadata out of it by reflection, and uploads that metadata
 * to a report service. The init block resolves the first entry of the ad template's info list once
 * and stores it in adInfo. Each getter walks from that entry through one nested object (base info,
 * conversion info or the first material feature) and falls back to "" when a step is null or
 * throws. rewardReport calls the getters in turn and enqueues a single upload. If the first lookup
 * fails, the getters keep returning "" unless adInfo is assigned later.
 */
package com.pelrizo.support.adp.adinfo

import android.annotation.SuppressLint
import com.pelrizo.support.ad.base.AdActionType
import com.pelrizo.support.ad.base.i.AdFormType
import com.pelrizo.support.ad.base.i.AdInfoAccessor
import com.pelrizo.support.ad.base.i.SourceType
import com.pelrizo.support.adp.AdpApp
import com.pelrizo.support.adp.api.AdReportApi
import com.pelrizo.support.data.ServiceFactory
import com.pelrizo.support.data.IgnoreCallback

class KsAdData (
    override val ad: Any?,
    override val adId: String,
    override val adFormType: AdFormType = AdFormType.REWARD,
    override val sourceType: SourceType = SourceType.KS
): AdInfoAccessor {

    /**
     * Public and mutable. It stays null when ad is null, the template is missing, the list is
     * empty or the cast fails, and every getter then returns "".
     */
    var adInfo : Any? = null
    init {
        // The first entry of the ad template's info list is read by reflection
        try {
            ad?.let {
                val mAdTemplate = AdFieldReader.getAdAppNameForKeyAllParent("mAdTemplate", ad)
                mAdTemplate?.let {
                    // If the field is null or not a List, the cast throws and the empty catch
                    // below leaves adInfo null.
                    val adInfoList = AdFieldReader.getAdAppNameForKeyAllParent("adInfoList", mAdTemplate) as List <Any>
                    if (adInfoList.isNotEmpty()) {
                        adInfo = adInfoList[0]
                    }
                }
            }
        }
        catch (e: Throwable){
        }
    }
    /**
     * Reads adBaseInfo.appVersion. The other base-info getters follow the same two-step path with
     * a different field name. If the reader returns null for the final field, Kotlin's toString()
     * on a null gives the text "null", not "".
     */
    override fun getAdVersion(ad: Any?): String {
        return try {
            adInfo?.let {
                val adBaseInfo = AdFieldReader.getAdAppNameForKeyAllParent("adBaseInfo", it)
                adBaseInfo?.let {
                    AdFieldReader.getAdAppNameForKeyAllParent("appVersion", adBaseInfo).toString()
                }?: ""
            }?: ""
        }catch (e: Throwable){
            ""
        }
    }

    override fun getAdCompany(ad: Any?): String {
        return try {
            adInfo?.let {
                val adBaseInfo = AdFieldReader.getAdAppNameForKeyAllParent("adBaseInfo", it)
                adBaseInfo?.let {
                    AdFieldReader.getAdAppNameForKeyAllParent("corporationName", adBaseInfo).toString()
                }?: ""
            }?: ""
        }catch (e: Throwable){
            ""
        }
    }

    override fun getAdBundle(ad: Any?): String {
        return try {
            adInfo?.let {
                val adBaseInfo = AdFieldReader.getAdAppNameForKeyAllParent("adBaseInfo", it)
                adBaseInfo?.let {
                    AdFieldReader.getAdAppNameForKeyAllParent("appPackageName", adBaseInfo).toString()
                }?: ""
            }?: ""
        }catch (e: Throwable){
            ""
        }
    }

    override fun getAdName(ad: Any?): String {
        return try {
            adInfo?.let {
                val adBaseInfo = AdFieldReader.getAdAppNameForKeyAllParent("adBaseInfo", it)
                adBaseInfo?.let {
                    AdFieldReader.getAdAppNameForKeyAllParent("appName", adBaseInfo).toString()
                }?: ""
            }?: ""
        }catch (e: Throwable){
            ""
        }
    }

    override fun getAdDesc(ad: Any?): String {
        return try {
            adInfo?.let {
                val adBaseInfo = AdFieldReader.getAdAppNameForKeyAllParent("adBaseInfo", it)
                adBaseInfo?.let {
                    AdFieldReader.getAdAppNameForKeyAllParent("adDescription", adBaseInfo).toString()
                }?: ""
            }?: ""
        }catch (e: Throwable){
            ""
        }
    }
    fun getAdScheme(): String {
        return ""
    }


    /**
     * Unlike its siblings, this getter reads from adConversionInfo rather than adBaseInfo.
     */
    override fun getAdDownloadUrl(ad: Any?): String {
        return try {
            adInfo?.let {
                val adConversionInfo = AdFieldReader.getAdAppNameForKeyAllParent("adConversionInfo", it)
                adConversionInfo?.let {
                    AdFieldReader.getAdAppNameForKeyAllParent("appDownloadUrl", adConversionInfo).toString()
                }?: ""
            }?: ""
        }catch (e: Throwable){
            ""
        }
    }


    override fun getAdIcon(ad: Any?): String {
        return try {
            adInfo?.let {
                val adBaseInfo = AdFieldReader.getAdAppNameForKeyAllParent("adBaseInfo", it)
                adBaseInfo?.let {
                    AdFieldReader.getAdAppNameForKeyAllParent("appIconUrl", adBaseInfo).toString()
                }?: ""
            }?: ""
        }catch (e: Throwable){
            ""
        }

    }

    /**
     * Returns coverUrl from the first material feature. It returns "" when adInfo is null, when no
     * feature is found, or when a lookup throws.
     */
    @SuppressLint("SuspiciousIndentation")
    fun getAdH5(): String {
       try {
           adInfo?.let { it ->
               val adMaterialInfo = getKSMaterialInfo()
            adMaterialInfo?.let {mf->
                val mUrl = AdFieldReader.getAdAppNameForKeyAllParent("coverUrl", mf).toString()
                    return mUrl
            }?:return ""
           }?: return ""
       }catch (e: Throwable){
       }
        return ""
    }

    /**
     * The adInfo!! throws on null, and the catch turns that into a null result. Both callers check
     * adInfo before calling, so this path is only reached when adInfo is set. An empty feature
     * list also gives null.
     */
    private fun getKSMaterialInfo() : Any? {
        try {
                val adMaterialInfo = AdFieldReader.getAdAppNameForKeyAllParent("adMaterialInfo", adInfo!!)
                adMaterialInfo?.let {mf->
                    val materialFeatureList = AdFieldReader.getAdAppNameForKeyAllParent("materialFeatureList", adMaterialInfo) as List<Any>
                    if (materialFeatureList.isNotEmpty()){
                        return materialFeatureList[0]
                    }
                }
        }catch (e: Throwable){
        }
        return null
    }

    /**
     * Same path as getAdH5, but it reads materialUrl instead of coverUrl.
     */
    fun getAdMaterial(): String {
        try {
            adInfo?.let { it ->
                val adMaterialInfo = getKSMaterialInfo()
                adMaterialInfo?.let {mf->
                    val mUrl = AdFieldReader.getAdAppNameForKeyAllParent("materialUrl", mf).toString()
                    return mUrl
                }?:return ""
            }?: return ""
        }catch (e: Throwable){
        }
        return ""
    }

    fun getKSAdType() : Int {
        // 4 without an ad or when app info is present, 3 when both package name and version are blank
        val ad = ad?.let { it } ?: return 4
        var adType = 4
        // For example, bundle "" and version "" give 3, while bundle "com.example" and version ""
        // give 4. A field read as the text "null" is not blank, so it counts as present.
        if (this.getAdBundle(ad).isBlank() && this.getAdVersion(ad).isBlank()){
            adType = 3
        }
        return adType
    }

    fun rewardReport(action: String, uuid: String?, adValue: String?) {
        val adCompany = getAdCompany(ad)
        val adVersion = getAdVersion(ad)
        val adBundle = getAdBundle(ad)
        val adName = getAdName(ad)
        val adDesc = getAdDesc(ad)
        val adH5 = getAdH5()
        val adDownloadUrl = getAdDownloadUrl(ad)
        val adMaterialUrl = getAdMaterial()
        // getAdScheme always returns "", so the scheme slot of the report is always empty.
        val adScheme = getAdScheme()
        val appPackageName = AdpApp.app.packageName
        // An ad with both a package name and a download URL is reported as a download; otherwise
        // it is reported as a browser ad. For example, a package name "com.example" with an empty
        // URL gives TYPE_APP_BROWSER.
        val actionType = if (getAdBundle(ad).isNotEmpty() && getAdDownloadUrl(ad).isNotEmpty()){
            AdActionType.TYPE_APP_DOWNLOAD
        } else {
            AdActionType.TYPE_APP_BROWSER
        }
        // adId fills both the first and the fourth argument, and the 1 and the trailing "" are
        // fixed values. The call is enqueued with an IgnoreCallback, and nothing here reads the
        // outcome of the upload.
        ServiceFactory.create(AdReportApi::class.java).uploadAdReport(
            adId,
            adValue,
            sourceType.value,
            adId,
            action,
            actionType.value.toString(),
            appPackageName,
            1,
            adDesc,
            adMaterialUrl,
            adScheme,
            adDownloadUrl,
            adH5,
            adName,
            adBundle,
            adVersion,
            adCompany,
            uuid,
            ""
        ).enqueue(IgnoreCallback())

    }

}
