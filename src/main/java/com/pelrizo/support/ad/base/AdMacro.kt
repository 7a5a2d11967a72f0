package com.pelrizo.support.ad.base

/**
 * The placeholders of tracking and bid URLs, each written as its [key] in a URL.
 */
enum class AdMacro(val key: String) {
    /**
     * Each key keeps its double underscores, as the URL text has them. Renaming an entry leaves
     * its key as it is.
     */
    BID("__BID__"), SI("__SI__"), BP("__BP__"), LWP("__LWP__"), SP("__SP__"), TOKEN("__TOKEN__"), TB("__TB__"),
    BAU("__BAU__"), TC("__TC__"), BUNDLE("__BUNDLE__"), EXTB("__EXTB__"), SID("__SID__"), ID("__ID__"),
    OPENUDID("__OPENUDID__"), OR("__OR__"), GID("__GID__"), BRAND("__BRAND__"), MODEL("__MODEL__"),
    CHANNEL("__CHANNEL__"), SCHANNEL("__SCHANNEL__"), ADNT("__ADNT__"), PMT("__PMT__"), AID("__AID__"),
    UA("__UA__"), DH("__DH__"), DW("__DW__"), OAID("__OAID__"), ADID("__ADID__"), DIMD("__DIMD__")
}
