package com.pelrizo.gamemod

/**
 * Turns the stored supervisor config into the form that is saved back. The config is plain text here, so it
 * is handed on unchanged.
 */
object Gmd {
    /**
     * Always hands back its input, so the result is never null even though the type allows it.
     */
    fun transform(text: String): String? = text
}
