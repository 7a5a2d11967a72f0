package com.pelrizo.support.ad.base

/**
 * What an ad does when clicked: download an app, or open a page.
 */
enum class AdActionType(val value: Int) {
    /**
     * Chosen by AdInfoHelper only when the ad has both a package and a download URL.
     */
    TYPE_APP_DOWNLOAD(1),
    TYPE_APP_BROWSER(2)
}
