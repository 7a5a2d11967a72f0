package com.pelrizo.support.ad.base.fuse

/**
 * Per-platform fuse rules; a platform without a rule uses the app's fuse count and time.
 */
class FuseConfig(val rules: MutableList<FuseRule>)

/**
 * A code of [platform] ("tt", "gt", "ks", "bd") is stopped after [count] failures within [minutes] minutes,
 * and for [minutes] minutes.
 */
class FuseRule(val platform: String, val minutes: Long, val count: Int)
