package com.pelrizo.support.adp.config

/**
 * One nullable entry per ad network; absent networks stay null.
 */
data class FilterAdnPmtModel(
    val gt: AdnPmtItem?,
    val bd: AdnPmtItem?,
    val tt: AdnPmtItem?,
    val ks: AdnPmtItem?
)
