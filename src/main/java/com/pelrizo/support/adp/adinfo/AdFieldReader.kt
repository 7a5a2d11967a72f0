package com.pelrizo.support.adp.adinfo

/**
 * Reads a field of an SDK object by reflection.
 */
object AdFieldReader {
    /**
     * Field [key] of [obj], declared in its class or in the nearest ancestor that has it; null when none has.
     */
    fun getAdAppNameForKeyAllParent(key: String, obj: Any): Any? {
        var type: Class<*>? = obj.javaClass
        while (type != null) {
            val field = runCatching { type!!.getDeclaredField(key) }.getOrNull()
            if (field != null) return runCatching { field.apply { isAccessible = true }.get(obj) }.getOrNull()
            type = type.superclass
        }
        return null
    }
}
