package com.pelrizo.support.ad.base.config

/**
 * The networks' platform classes by source type, and the network/format combinations that the server
 * blocks. AdManager drops the slots of a blocked combination.
 */
class AdnRegistry {
    private val platforms = HashMap<String, List<Class<*>>>()
    private val blocked = java.util.concurrent.CopyOnWriteArraySet<FilterOrgData>()

    fun register(type: String, classes: ArrayList<Class<*>>) {
        // Copies the list, so later changes to the caller's list do not show up here.
        platforms[type] = ArrayList(classes)
    }

    fun add(list: List<FilterOrgData>) {
        // Entries only ever add up. Duplicates collapse, because FilterOrgData is a data class in
        // a set.
        blocked.addAll(list)
    }

    fun isBlocked(adn: String, pmt: String): Boolean = blocked.any { it.adn.value == adn && it.type.value == pmt }

    /**
     * True when every format of the network is blocked.
     */
    fun isBlocked(adn: String): Boolean =
        com.pelrizo.support.ad.base.AdnPmType.values().all { isBlocked(adn, it.value) }
}
