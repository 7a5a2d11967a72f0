package com.pelrizo.happlaylet.model

/**
 * The report config as served: [scalar] is its text, for Vlog.d.
 */
class RptConfigData(val scalar: String?)

/**
 * The ext config as served: [scalar] is its text, for Vlog.d.
 */
class ExtConfigData(val scalar: String?)

/**
 * Report config: the hosts [w] (app server) and [d] (ad server) that the domain mappings send elsewhere.
 */
class RptConfig(val w: String?, val d: String?)

/**
 * Ext config: the app's SDK keys and switches (GameSettings.adConfig).
 */
class ExtConfig(
    val alipay: String?,
    val rangersAppLog: String?,
    val bdConvert: String?,
    val djxSetting: String?,
    val djxSettingClean: String?,
    val shareTrace: String?,
    val td: String?,
    val um: String?,
    val weChat: String?,
    val sn: SnConfig?
)

/**
 * The [ExtConfig.sn] part as served. Each field is null when the server leaves it out.
 */
class SnConfig(val apKey: String?, val appid: String?, val orgna: String?)

/**
 * The supervisor config text that StatusStore keeps.
 */
class SupervisorConfig(val config: String?)

/**
 * When the GDT install/open reminder shows: after [time] s, on the day's [first] starts and [second] returns.
 */
class OpenInstallConfig(val time: Int?, val first: List<Number>?, val second: List<Number>?)
