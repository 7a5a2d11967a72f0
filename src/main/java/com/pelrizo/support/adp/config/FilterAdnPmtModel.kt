/*
 * Holds an optional filter configuration for each of four ad platforms.
 */
package com.pelrizo.support.adp.config

data class FilterAdnPmtModel(
    val gt: FilterOrgConfig?,
    val bd: FilterOrgConfig?,
    val tt: FilterOrgConfig?,
    val ks: FilterOrgConfig?
)
