/*
 * Unregisters the observer from the activity's lifecycle when the DisposableEffect returning this
 * leaves composition.
 */
package sh.sar.isodroid.ui.screens

import androidx.activity.ComponentActivity
import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver

class SettingsScreenOnDispose(
    private val activity: ComponentActivity,
    private val observer: LifecycleEventObserver
) : DisposableEffectResult {
    override fun dispose() {
        activity.lifecycle.removeObserver(observer)
    }
}
