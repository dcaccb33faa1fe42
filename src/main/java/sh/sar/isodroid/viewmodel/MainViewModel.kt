package sh.sar.isodroid.viewmodel

import android.app.Application
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

/**
 * Preferences DataStore holding the app settings.
 */
internal val Application.dataStore: DataStore<Preferences> by preferencesDataStore(name = "settings")
