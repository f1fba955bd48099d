/*
 * Wraps content in MaterialTheme with its default colors, typography and shapes.
 */
package com.ixvobex.tracker.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable

@Composable
fun SkyTrackerTheme(content: @Composable () -> Unit) {
    MaterialTheme(content = content)
}
