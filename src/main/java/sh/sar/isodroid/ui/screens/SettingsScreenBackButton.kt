/*
 * Provides a back-navigation icon button that calls onNavigateBack on click and draws
 * navigateBackIcon.
 */
package sh.sar.isodroid.ui.screens

import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable

/** Back navigation button. */
@Composable
fun SettingsScreenBackButton(onNavigateBack: () -> Unit) {
    IconButton(onClick = onNavigateBack) {
        navigateBackIcon()
    }
}
