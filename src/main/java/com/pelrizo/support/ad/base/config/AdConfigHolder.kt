package com.pelrizo.support.ad.base.config

import com.pelrizo.support.ad.base.model.AdConfig
import com.pelrizo.support.ad.base.model.AppConfig

/**
 * Wraps the parsed config, which AdManager reads through ConfigManager.
 */
class AdConfigHolder(val config: AdConfig)

class AppConfigHolder(val config: AppConfig)
