package com.pelrizo.support.ad.base.i

/**
 * Each source carries a short code string that differs from its name.
 */
enum class SourceType(val value: String) {
    PANGlE("tt"),//穿山甲
    GDT("gt"),//广点通
    KS("ks"),//快手
    BD("bd")//百度
}
