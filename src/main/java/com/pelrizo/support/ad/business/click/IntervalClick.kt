package com.pelrizo.support.ad.business.click

/**
 * The click settings of video ads with deep links: whether clicks are spaced out, and whether the deep link and the
 * click position are picked at random; [Config.setConfig] takes the online rule text.
 */
object IntervalClick {
    class Config {
        var intervalClickEnabled = false
            private set
        var deeplinkRandom = false
            private set
        var clickPositionRandom = false
            private set
        var config: String? = null
            private set

        fun setIntervalClickEnabled(enabled: Boolean) = apply { intervalClickEnabled = enabled }

        fun setDeeplinkRandom(random: Boolean) = apply { deeplinkRandom = random }

        fun setClickPositionRandom(random: Boolean) = apply { clickPositionRandom = random }

        fun setConfig(config: String?) = apply { this.config = config }
    }

    var config = Config()
        private set

    fun init(config: Config) {
        this.config = config
    }
}
