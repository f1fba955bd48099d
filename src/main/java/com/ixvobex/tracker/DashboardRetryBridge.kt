/*
 * Lets page script trigger a reconnect: its JavaScript-callable method hands the captured Compose
 * state, WebView holder and URL to retryConnection.
 */
package com.ixvobex.tracker

import android.content.Context
import android.webkit.JavascriptInterface
import android.webkit.WebView
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState

class DashboardRetryBridge(
    private val webView: WebView,
    private val context: Context,
    private val retryEnabled: MutableState<Boolean>,
    private val offlineStatus: MutableState<String>,
    private val offline: MutableState<Boolean>,
    private val loading: MutableState<Boolean>,
    private val progress: MutableFloatState,
    private val webViewHolder: WebViewHolder,
    private val url: String
) {
    @JavascriptInterface
    fun retryDashboard() {
        // JavaScript bridge calls arrive on a background thread, so posting to the WebView moves
        // the retry onto the thread that owns the view and its state.
        webView.post {
            retryConnection(
                context,
                retryEnabled,
                offlineStatus,
                offline,
                loading,
                progress,
                webViewHolder,
                url
            )
        }
    }
}
