/*
 * Maps each preferences snapshot to the saved ISO directory, or DEFAULT_ISO_DIRECTORY when none is
 * stored.
 */
package sh.sar.isodroid.viewmodel

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

internal fun Flow<Preferences>.isoDirectory(): Flow<String> {
    return map { prefs -> prefs[MainViewModel.KEY_ISO_DIRECTORY] ?: MainViewModel.DEFAULT_ISO_DIRECTORY }
}
