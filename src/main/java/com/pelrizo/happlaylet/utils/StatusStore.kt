/*
 * Keeps the supervisor config string in a Preferences DataStore reached through the application
 * context, imported on first access from the SharedPreferences file of the same name.
 */
package com.pelrizo.happlaylet.utils

import android.content.Context
import androidx.datastore.preferences.SharedPreferencesMigration
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import com.pelrizo.happlaylet.CustomApplication
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

object StatusStore {
    /**
     * The property delegate yields a single DataStore per process for this file name, which
     * DataStore requires.
     */
    private val Context.dataStore by preferencesDataStore(
        name = "wzr_common_status",
        produceMigrations = { context ->
            listOf(SharedPreferencesMigration(context, "wzr_common_status"))
        }
    )

    private val firstInstall = booleanPreferencesKey("app_first_install")
    private val supervisorConfigKey = stringPreferencesKey("pref_supervisor_config")

    fun observeSupervisorConfig(): Flow<String> {
        val dataStore = CustomApplication.getContext().dataStore
        // Emits an empty string while the key is absent, and a new value after every save.
        return dataStore.data.map { prefs ->
            prefs[supervisorConfigKey] ?: ""
        }
    }

    suspend fun saveSupervisorConfig(config: String) {
        CustomApplication.getContext().dataStore.edit { prefs ->
            prefs[supervisorConfigKey] = config
        }
    }
}
