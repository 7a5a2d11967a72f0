/*
 * Holds a string per ad platform, plus tips and a timestamp.
 */
package com.pelrizo.support.adp.config

data class RiskSdkFilterModel(
    val tt: String?,
    val gt: String?,
    val ks: String?,
    val bd: String?,
    val tips:String?,
    val timestamp:Long?
)
