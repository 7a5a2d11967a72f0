package com.pelrizo.support.ad.business.click

/**
 * The click settings of video ads with deep links: whether clicks are spaced out, and whether the deep link and the
 * click position are picked at random; [Config.setConfig] takes the online rule text. Nothing in the ad library acts
 * on them, so none is kept.
 */
object IntervalClick {
    class Config {
        fun setIntervalClickEnabled(enabled: Boolean) = this

        fun setDeeplinkRandom(random: Boolean) = this

        fun setClickPositionRandom(random: Boolean) = this

        fun setConfig(config: String?) = this
    }

    fun init(config: Config) {}
}
