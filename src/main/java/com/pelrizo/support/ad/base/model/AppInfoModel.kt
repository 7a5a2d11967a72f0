/*
 * Gson maps each numeric JSON key to its own nullable AppIdConfig field; a key that is absent from
 * the JSON leaves that field null.
 */
package com.pelrizo.support.ad.base.model

import com.google.gson.annotations.SerializedName

data class AppInfoModel(
    @SerializedName("2") val gdt: AppIdConfig? = null,
    @SerializedName("3") val tt: AppIdConfig? = null,
    @SerializedName("4") val ks: AppIdConfig? = null,
    @SerializedName("5") val gm: AppIdConfig? = null,
    @SerializedName("7") val bd: AppIdConfig? = null
)
