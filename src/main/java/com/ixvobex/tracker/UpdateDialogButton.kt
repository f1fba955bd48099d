package com.ixvobex.tracker

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.material3.Button
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
fun UpdateDialogButton(
    info: UpdateInfo,
    context: Context,
    showUpdateDialog: MutableState<Boolean>
) {
    // Opens the download link in whatever app handles it, then hides the dialog; if none can, the
    // dialog stays.
    Button(onClick = {
        val intent = Intent(
            Intent.ACTION_VIEW,
            Uri.parse(info.downloadUrl)
        )
        try {
            context.startActivity(intent)
            showUpdateDialog.value = false
        } catch (e: ActivityNotFoundException) {
        }
    }, content = ComposableSingletons.updateButtonLabel)
}
