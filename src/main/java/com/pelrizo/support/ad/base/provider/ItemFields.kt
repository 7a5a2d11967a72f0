package com.pelrizo.support.ad.base.provider

import com.google.gson.JsonObject

/**
 * A text field of a server item, null when absent.
 */
fun JsonObject.str(name: String): String? = get(name)?.takeIf { !it.isJsonNull }?.asString

/**
 * A list-of-text field of a server item, null when absent.
 */
fun JsonObject.strings(name: String): List<String>? =
    get(name)?.takeIf { it.isJsonArray }?.asJsonArray?.map { it.asString }
