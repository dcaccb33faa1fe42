/*
 * Stores the ISO directory under the key that isoDirectory() reads.
 */
package sh.sar.isodroid.viewmodel

import androidx.datastore.preferences.core.MutablePreferences

internal suspend fun MutablePreferences.setIsoDirectory(path: String) {
    this[MainViewModel.KEY_ISO_DIRECTORY] = path
}
