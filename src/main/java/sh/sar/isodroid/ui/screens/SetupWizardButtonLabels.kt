/*
 * Holds the setup wizard's button contents as composable lambdas with a RowScope receiver, the
 * shape a Material button's content slot takes. Each one draws a single fixed Text.
 */
package sh.sar.isodroid.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val getStartedLabel: @Composable RowScope.() -> Unit = { Text("Get Started") }
/**
 * Three values here show the same "Continue" text, but each is its own value, so editing one
 * leaves the other two unchanged.
 */
internal val rootGrantedContinueLabel: @Composable RowScope.() -> Unit = { Text("Continue") }
internal val notificationsContinueLabel: @Composable RowScope.() -> Unit = { Text("Continue") }
internal val continueWithoutRootLabel: @Composable RowScope.() -> Unit = { Text("Continue Without Root") }
internal val skipRootLabel: @Composable RowScope.() -> Unit = { Text("Skip for now") }
internal val notificationsGrantedContinueLabel: @Composable RowScope.() -> Unit = { Text("Continue") }
internal val continueWithoutNotificationsLabel: @Composable RowScope.() -> Unit = { Text("Continue Without Notifications") }
internal val startUsingLabel: @Composable RowScope.() -> Unit = { Text("Start Using ISO Droid") }
