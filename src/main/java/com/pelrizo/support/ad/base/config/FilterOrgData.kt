package com.pelrizo.support.ad.base.config

import com.pelrizo.support.ad.base.AdnPmType
import com.pelrizo.support.ad.base.i.SourceType

/**
 * One blocked combination: ads of format [type] from network [adn].
 */
data class FilterOrgData(val adn: SourceType, val type: AdnPmType)
