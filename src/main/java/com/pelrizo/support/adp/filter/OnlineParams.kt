/*
 * Holds the key names of online config parameters and looks each one up under the app's group key.
 */
package com.pelrizo.support.adp.filter

import com.pelrizo.support.adp.AdpApp
import online.config.sdk.core.OnlineConfig

object OnlineParams {
    const val IGNORE_VIDEO_ALL_COUNT = "ignore_video_all_count"    // 全部视频广告跳过次数
    const val IGNORE_VIDEO_REVEAL_COUNT = "ignore_video_reveal_count"  // 屏蔽视频广告次数
    const val AD_CACHE_MAX_NUMBER = "ad_cache_max_number_v1"  // 广告最大缓存数
    const val AD_CACHE_FIRST_NUMBER = "ad_cache_first_number_v1" // 广告起始缓存数
    const val AD_CACHE_REQUEST_NUMBER = "ad_cache_request_number_v1"
    const val AD_DEFAULT_REFRESH_INTERVAL = "ad_default_refresh_interval"
    const val AD_REPORT_DETAIL_MATCH = "ad_report_detail_match"
    const val AD_UPLOAD_ENABLE = "ad_upload_log_enable"
    const val NEW_AD_UPLOAD_ENABLE = "new_ad_upload_log_enable"
    /**
     * AdFilterManager reads this as whole seconds between bdnaa fetches; a blank or non-numeric
     * value falls back to 300.
     */
    const val FILTER_ADN_PMT_UPDATE_DELAY = "filter_adn_pmt_update_delay"
    /**
     * Read as an integer percent and clamped to 0..100; any value that is not an integer turns off
     * the extra filter update.
     */
    const val FILTER_AD_UPDATE_PROBABITY = "filter_ad_update_probabity"
    const val FILTER_AD_SCOP_FORCE = "filter_ad_scop_force"
    const val AD_LOOP_INTERVAL_TIME = "ad_loop_interval_time"
    const val AD_LOOP_REQ_COUNT = "ad_loop_req_count"
    const val BIDDING_LOOP_TYPE_AD_PS = "bidding_loop_type_ad_ps"
    const val ENABLE_LOOP_APPLY_AD_PS = "enable_loop_apply_ad_ps"
    /**
     * Parsed as a Long by AdFilterManager.vaildTime, defaulting to 600.
     */
    const val SHIELD_VALID_TIME = "shield_valid_time"
    const val AD_JLISP_JZ_TIMEOUT = "ad_jlisp_jz_timeout"

    /**
     * Returns the value for this key under AdpApp.groupKey from OnlineConfig's shared instance.
     */
    fun getOnlineParams(key: String?) = OnlineConfig.getInstance().getParam(AdpApp.groupKey, key)

}
