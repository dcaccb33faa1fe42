@file:Suppress("ktlint")

package sh.sar.isodroid.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Top-level vals are created once and reused on every recomposition. The RowScope receiver lets
 * each one serve as the content of a Row-scoped slot.
 */
internal val `lambda-1`: @Composable RowScope.() -> Unit = { -> Text("Get Started") }
internal val `lambda-2`: @Composable RowScope.() -> Unit = { -> Text("Continue") }
internal val `lambda-3`: @Composable RowScope.() -> Unit = { -> Text("Continue") }
internal val `lambda-4`: @Composable RowScope.() -> Unit = { -> Text("Continue Without Root") }
internal val `lambda-5`: @Composable RowScope.() -> Unit = { -> Text("Skip for now") }
internal val `lambda-6`: @Composable RowScope.() -> Unit = { -> Text("Continue") }
internal val `lambda-7`: @Composable RowScope.() -> Unit = { -> Text("Continue Without Notifications") }
internal val `lambda-8`: @Composable RowScope.() -> Unit = { -> Text("Start Using ISO Droid") }
