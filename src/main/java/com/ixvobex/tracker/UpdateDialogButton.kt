package com.ixvobex.tracker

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
    // Opens the download link in whatever app handles it, then hides the dialog; startActivity
    // throws if none can.
    Button(onClick = {
        val intent = Intent(
            Intent.ACTION_VIEW,
            Uri.parse(info.downloadUrl)
        )
        context.startActivity(intent)
        showUpdateDialog.value = false
    }, content = ComposableSingletons.lambda_1)
}
