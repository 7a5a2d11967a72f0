package com.pelrizo.support.ad.base.model

import com.pelrizo.support.ad.base.AdInfo

/**
 * The slots that the server gives for one ad key.
 */
class AdGroup(val adKey: String, val list: MutableList<AdInfo>?)
