package com.pelrizo.support.ad.base.model

/**
 * One row of the ad material cache.
 */
data class AdInfoModel(
    val adBundle: String?,
    val adName: String?,
    val adDownloadUrl: String?,
    val adIcon: String?,
    val adCompany: String?,
    val adDesc: String?,
    val adVersion: String?,
    val adType: String?,
    val adSourceType: String?,
    val adFormType: String?,
    val savePath: String?,
    val createTime: String?,
    val adId: String?
)
