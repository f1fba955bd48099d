/*
 * Holds fixed composable lambdas for the update dialog and the offline retry button. As vals of an
 * object, each lambda is created once, and the same instance is passed on every recomposition. The
 * label lambdas take a RowScope receiver so they fit a button's content slot. The icon and title
 * lambdas fit the dialog's plain slots.
 */
package com.ixvobex.tracker

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign

object ComposableSingletons {
  internal val updateButtonLabel: @Composable RowScope.() -> Unit = @Composable {
    Text("دانلود و آپدیت")
  }

  internal val laterButtonLabel: @Composable RowScope.() -> Unit = @Composable {
    Text("بعداً")
  }

  /**
   * The tint is the theme's primary color, read each time the lambda runs, so it follows whichever
   * MaterialTheme encloses the dialog.
   */
  internal val updateIcon: @Composable () -> Unit = @Composable {
    Icon(
      imageVector = Icons.Default.Refresh,
      contentDescription = "Update",
      tint = MaterialTheme.colorScheme.primary,
    )
  }

  internal val updateTitle: @Composable () -> Unit = @Composable {
    Text(
      text = "نسخه جدید در دسترس است!",
      modifier = Modifier.fillMaxWidth(),
      fontWeight = FontWeight.Bold,
      textAlign = TextAlign.Center,
    )
  }

  internal val retryButtonLabel: @Composable RowScope.() -> Unit = @Composable {
    Text(
      text = "بارگذاری مجدد",
      fontWeight = FontWeight.Bold,
    )
  }
}
