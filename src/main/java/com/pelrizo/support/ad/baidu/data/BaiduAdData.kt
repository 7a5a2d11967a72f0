package com.pelrizo.support.ad.baidu.data

/**
 * The material of a loaded Baidu reward video.
 */
data class BaiduAdData(val title: String?, val description: String?, val imageUrl: String?)
