package com.pelrizo.support.privacy

import android.content.Context

/**
 * Whether the user agreed to the privacy policy, kept in preferences.
 */
object PrivacyStore {
    private fun prefs(context: Context) = context.getSharedPreferences("privacy_store", Context.MODE_PRIVATE)

    fun hasAgreed(context: Context): Boolean = prefs(context).getBoolean("agreed", false)

    fun agree(context: Context) {
        // apply() writes in the background; a read right after still sees true from the in-memory
        // copy.
        prefs(context).edit().putBoolean("agreed", true).apply()
    }
}
