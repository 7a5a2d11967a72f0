/*
 * Immutable rewarded-ad outcome: success flag, optional error text and string parameters; toString
 * labels it AdRewardResultData.
 */
package com.pelrizo.happlaylet.utils

data class AdRewardResult(
    /** 是否成功 */
    val isSuccess: Boolean,
    /** 错误描述 */
    val msg: String?,
    /** 激励广告结果参数 */
    val params: Map<String, String>
) {
    override fun toString(): String =
        "AdRewardResultData(isSuccess=$isSuccess, msg=$msg, params=$params)"
}
