/*
 * Fetches ad filter settings for the ad networks from the report API and passes them into
 * AdManager's adn registry. On first use the object registers one platform class per network.
 * updateFilterConfig then starts a throttled bdnaa request and an unthrottled getDasspAddks
 * request. FilterConfigCallback turns the bdnaa response into FilterOrgData entries, one for each
 * network and ad type that is switched on. Online parameters set the throttle interval and the
 * chance that the extra filter update runs. The main-thread Handler and the canLoadAdnPmt flag are
 * the shared state that reopens the throttle.
 */
package com.pelrizo.support.adp.filter

import android.Manifest
import android.content.pm.PackageManager
import android.os.Handler
import android.os.Looper
import androidx.core.content.ContextCompat
import com.bytedance.sdk.b.a.Vlog
import com.google.gson.Gson
import com.pelrizo.support.ad.base.AdManager
import com.pelrizo.support.ad.base.AdnPmType
import com.pelrizo.support.ad.base.i.SourceType
import com.pelrizo.support.ad.base.config.FilterOrgData
import com.pelrizo.support.ad.baidu.platform.BaiduPlatform
import com.pelrizo.support.ad.gdt.platform.GdtPlatform
import com.pelrizo.support.ad.ks.platform.KsPlatform
import com.pelrizo.support.ad.pangolin.platform.PangolinPlatform
import com.pelrizo.support.adp.AdpApp
import com.pelrizo.support.adp.config.FilterAdnPmtModel
import com.pelrizo.support.adp.config.FilterOrgConfig
import com.pelrizo.support.adp.config.FilterResponse
import com.pelrizo.support.adp.config.RiskSdkFilterModel
import com.pelrizo.support.adp.api.AdReportApi
import com.pelrizo.support.adp.filter.OnlineParams.FILTER_ADN_PMT_UPDATE_DELAY
import com.pelrizo.support.adp.filter.OnlineParams.FILTER_AD_UPDATE_PROBABITY
import com.pelrizo.support.adp.filter.OnlineParams.SHIELD_VALID_TIME
import com.pelrizo.support.adp.filter.OnlineParams.getOnlineParams
import com.pelrizo.support.data.ServiceFactory
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import kotlin.random.Random

object AdFilterManager {
    var adFilterConfig: RiskSdkFilterModel? = null
    /**
     * Main-looper handler used only to re-enable canLoadAdnPmt; setCanLoadAdnPmt clears every
     * pending message on it, so nothing else should post here.
     */
    private var wtTask = Handler(Looper.getMainLooper())
    /**
     * Throttle flag for updateFilterAdnPmt: false while a fetch window is open, and set back to
     * true only by the delayed task.
     */
    private var canLoadAdnPmt = true
    /**
     * Sent as the last query argument of the filter request. It is "1" only when both fine and
     * coarse location are granted and "2" if either is missing, and it is re-checked on every
     * read.
     */
    private val locationEnable: String
        get() = if (
            ContextCompat.checkSelfPermission(
                AdpApp.app,
                Manifest.permission.ACCESS_FINE_LOCATION
            ) != PackageManager.PERMISSION_GRANTED
            ||
            ContextCompat.checkSelfPermission(
                AdpApp.app,
                Manifest.permission.ACCESS_COARSE_LOCATION
            ) != PackageManager.PERMISSION_GRANTED
        ) "2" else "1"

    internal var vaildTime: Long
        get() = runCatching {
            getOnlineParams(SHIELD_VALID_TIME)
                ?.takeIf { it.isNotBlank() }?.toLong()
        }.getOrNull() ?: 600
        private set(value) {}

    private var adnPmtUpdateTime: Long
        get() = runCatching {
            getOnlineParams(FILTER_ADN_PMT_UPDATE_DELAY)
                ?.takeIf { it.isNotBlank() }?.toLong()
        }.getOrNull() ?: 300
        private set(value) {}

    private fun setCanLoadAdnPmt(value: Boolean) {
        // Dropping earlier callbacks first means only the latest timer runs, so repeated calls
        // restart the window instead of stacking several resets.
        wtTask.removeCallbacksAndMessages(null)
        // 延迟后重新允许拉取
        wtTask.postDelayed({
            canLoadAdnPmt = true
        }, adnPmtUpdateTime * 1000)
        canLoadAdnPmt = value
    }


    /**
     * Runs once, when the object is first accessed, and maps each SourceType value to its platform
     * class.
     */
    init {
        AdManager.apply {
            adnRegistry().register(
                SourceType.PANGlE.value,
                arrayListOf(PangolinPlatform::class.java)
            )
            adnRegistry().register(
                SourceType.GDT.value,
                arrayListOf(GdtPlatform::class.java)
            )
            adnRegistry().register(
                SourceType.KS.value,
                arrayListOf(KsPlatform::class.java)
            )
            adnRegistry().register(
                SourceType.BD.value,
                arrayListOf(BaiduPlatform::class.java)
            )
        }
    }

    /**
     * Turns one network's config into filter entries: each field equal to exactly "1" adds one
     * FilterOrgData, in the order xxl, cp, hf, kp, jlsp, qpsp. With xxl = "1" and kp = "1" the
     * result is [Xxl, Kp]. A null config, or one with no "1" flags, yields an empty list.
     */
    fun createFilterOrgData(
        adn: SourceType,
        config: FilterOrgConfig?
    ): List<FilterOrgData> {
        val list = mutableListOf<FilterOrgData>()
        config?.let {
            if (it.xxl == "1") {
                list.add(FilterOrgData(adn, AdnPmType.AdnPmTypeXxl))
            }
            if (it.cp == "1") {
                list.add(FilterOrgData(adn, AdnPmType.AdnPmTypeCp))
            }
            if (it.hf == "1") {
                list.add(FilterOrgData(adn, AdnPmType.AdnPmTypeHf))
            }
            if (it.kp == "1") {
                list.add(FilterOrgData(adn, AdnPmType.AdnPmTypeKp))
            }
            if (it.jlsp == "1") {
                list.add(FilterOrgData(adn, AdnPmType.AdnPmTypeJlsp))
            }
            if (it.qpsp == "1") {
                list.add(FilterOrgData(adn, AdnPmType.AdnPmTypeQpsp))
            }
        }
        return list
    }

    /**
     * Always ends by calling applySuccess: at once when the request is skipped, otherwise from
     * AdFilterCallback after the network call.
     */
    fun extraUpdateSDKAdFilterConfig(
        isShowTip: Boolean = false,
        applySuccess: (Boolean) -> Unit
    ) {
        var percent = getOnlineParams(FILTER_AD_UPDATE_PROBABITY)?.toIntOrNull()
        // A configured 150 acts as 100 and -5 acts as 0; a missing or non-integer value stays null
        // and skips the request.
        percent = percent?.coerceIn(0, 100)
        // nextInt(100) returns 0..99, so a percent of 30 sends the request for draws 0..29, about
        // 30% of calls; 0 never sends it and 100 always does.
        if (percent != null && Random.nextInt(100) < percent) {
            val call = ServiceFactory.create(AdReportApi::class.java)
                .getDasspDiadal(
                    AdpApp.app.packageName,
                    AdpApp.config?.smdid?.invoke(),
                    AdpApp.config?.gpsLC?.invoke(),
                    AdpApp.config?.netLC?.invoke(),
                    this.locationEnable
                )
            call.enqueue(
                AdFilterCallback(applySuccess, isShowTip)
            )
        } else {
            // A skipped update reports success synchronously, on the caller's thread.
            applySuccess(true)
        }
    }

    /**
     * Unlike the ad filter update, this request is sent on every call with no probability gate,
     * and the result reaches applySuccess through ScopFilterCallback.
     */
    fun extraUpdateSDKScopFilterConfig(applySuccess: (Boolean, String) -> Unit) {
        ServiceFactory.create(AdReportApi::class.java)
            .getDasspAddks(AdpApp.app.packageName, AdpApp.config?.smdid?.invoke())
            .enqueue(
                ScopFilterCallback(applySuccess)
            )
    }

    /**
     * 更新各广告平台按广告类型的屏蔽配置
     * */
    fun updateFilterAdnPmt() {
        // After one call, further calls do nothing for adnPmtUpdateTime seconds, whether the
        // request succeeds or fails, since only the delayed task clears the flag.
        if (canLoadAdnPmt) {
            setCanLoadAdnPmt(false)
            ServiceFactory.create(AdReportApi::class.java)
                .getBdnaa(
                    AdpApp.app.packageName,
                    AdpApp.config?.smdid?.invoke()
                ).enqueue(
                    FilterConfigCallback()
                )
        }
    }

    /**
     * 更新sdk广告屏蔽配置
     * */
    fun updateFilterConfig() {
        // The bdnaa fetch is throttled and may be skipped, while the getDasspAddks request below
        // is sent on every call.
        updateFilterAdnPmt() // bdnaa
        val time = System.currentTimeMillis() / 1000

        ServiceFactory.create(AdReportApi::class.java)
            .getDasspAddks(
                AdpApp.app.packageName,
                AdpApp.config?.smdid?.invoke()
            ).enqueue(AddksCallback())
    }

    class FilterConfigCallback : Callback<FilterResponse> {
        override fun onResponse(
            call: Call<FilterResponse>,
            response: Response<FilterResponse>
        ) {
            // Only a body with code 0 is applied; any other code, a null body or a blank data
            // string leaves the registry unchanged.
            if (response.body()?.code == 0) {
                // runCatching swallows any failure from Vlog.d, from Gson parsing or from a null
                // parsed config, so a bad payload is dropped without notice.
                runCatching {
                    response.body()?.data?.takeIf { it.isNotBlank() }?.let {
                        // The data string is passed through Vlog.d with the app context, and its
                        // result is parsed as FilterAdnPmtModel JSON.
                        val jsonStr = Vlog.d(
                            AdpApp.app,
                            it,
                        )
                        val config = Gson().fromJson(
                            jsonStr,
                            FilterAdnPmtModel::class.java
                        )
                        // Entries are gathered in network order GDT, BD, PANGlE, KS, and handed to
                        // the registry in a single add call.
                        val orgList = ArrayList<FilterOrgData>()
                        orgList.addAll(
                            createFilterOrgData(
                                SourceType.GDT,
                                config.gt
                            )
                        )
                        orgList.addAll(
                            createFilterOrgData(
                                SourceType.BD,
                                config.bd
                            )
                        )
                        orgList.addAll(
                            createFilterOrgData(
                                SourceType.PANGlE,
                                config.tt
                            )
                        )
                        orgList.addAll(
                            createFilterOrgData(
                                SourceType.KS,
                                config.ks
                            )
                        )
                        AdManager.adnRegistry().add(orgList)
                    }
                }
            }
        }

        override fun onFailure(call: Call<FilterResponse>, t: Throwable) {

        }

    }

}
