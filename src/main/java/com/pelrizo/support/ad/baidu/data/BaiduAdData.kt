package com.pelrizo.support.ad.baidu.data

/**
 * The material of a loaded Baidu reward video; [actUrl] is its action type ("1" download, "2" page), [packageName]
 * the app a download ad offers.
 */
data class BaiduAdData(
    val title: String?, val description: String?, val imageUrl: String?, val actUrl: String?, val packageName: String?
)
