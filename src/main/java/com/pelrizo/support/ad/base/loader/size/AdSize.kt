package com.pelrizo.support.ad.base.loader.size

/**
 * The size of an ad view in dp; -1 or 0 leaves that side to the view.
 */
data class AdSize(val width: Int, val height: Int)
