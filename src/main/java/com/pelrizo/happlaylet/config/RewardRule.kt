/*
 * Immutable bundle of one reward rule's switch, rate, delay, count, amount and mix flag.
 */
package com.pelrizo.happlaylet.config

class RewardRule(
    val enabled: Boolean ,
    val rate: Int,
    val delayTime: Double,
    val redCount: Int,
    val num: Int = 0,
    //混合模式开关。0:非混合模式 1:混合模式
    val mixEnable: Boolean = false

) {

}
