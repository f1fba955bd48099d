/*
 * Mirrors page-load progress into Compose state and answers page geolocation prompts. If the
 * shared flag or the fine-location permission already allows access, the prompt is granted at
 * once. Otherwise the callback and origin are parked in shared state while a runtime request for
 * fine and coarse location runs, and the answer is left to whoever handles the launcher's result.
 */
package com.ixvobex.tracker

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.webkit.GeolocationPermissions
import android.webkit.WebChromeClient
import android.webkit.WebView
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.core.content.ContextCompat

class GeolocationChromeClient(
    private val progress: MutableFloatState,
    private val loading: MutableState<Boolean>,
    private val locationGranted: MutableState<Boolean>,
    private val pendingGeolocationCallback: MutableState<GeolocationPermissions.Callback?>,
    private val pendingGeolocationOrigin: MutableState<String?>,
    private val context: Context,
    private val locationLauncher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>
) : WebChromeClient() {

    override fun onProgressChanged(view: WebView, newProgress: Int) {
        super.onProgressChanged(view, newProgress)
        // WebView reports 0 to 100, so 45 becomes 0.45f, and loading stays true until exactly 100.
        progress.floatValue = newProgress / 100f
        loading.value = newProgress < 100
    }

    override fun onGeolocationPermissionsShowPrompt(
        origin: String,
        callback: GeolocationPermissions.Callback
    ) {
        if (locationGranted.value) {
            // The last argument false means the grant is not retained for later prompts.
            callback.invoke(origin, true, false)
            return
        }

        // These are stored before launching so the result handler can find them, and a newer
        // prompt overwrites an older pending one.
        pendingGeolocationCallback.value = callback
        pendingGeolocationOrigin.value = origin

        if (ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.ACCESS_FINE_LOCATION
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            locationLauncher.launch(
                arrayOf(
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION
                )
            )
        } else {
            callback.invoke(origin, true, false)
        }
    }
}
