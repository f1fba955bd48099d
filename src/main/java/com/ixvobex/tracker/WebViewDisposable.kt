/*
 * Undoes the WebView effect when it leaves composition: it removes the lifecycle observer first,
 * then destroys the WebView only if it still has a parent.
 */
package com.ixvobex.tracker

import android.webkit.WebView
import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

class WebViewDisposable(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
    private val webView: WebView
) : DisposableEffectResult {
    override fun dispose() {
        lifecycleOwner.lifecycle.removeObserver(observer)
        if (webView.parent != null) {
            webView.destroy()
        }
    }
}
