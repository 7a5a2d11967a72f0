/*
 * Holds optional lists of video filter items for each of four ad platforms.
 */
package com.pelrizo.support.adp.config

data class VideoFilterInfoModel(
    val tt: List<VideoFilterItem>?,
    val gt: List<VideoFilterItem>?,
    val ks: List<VideoFilterItem>?,
    val bd: List<VideoFilterItem>?
)
