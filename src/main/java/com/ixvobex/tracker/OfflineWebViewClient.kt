/*
 * Drives the loading, progress and offline Compose state from WebView page events. Page start and
 * finish toggle loading, while failed main-frame loads and link taps with no connection go through
 * showOfflinePage. Service worker scripts are answered with empty bodies, and while the offline
 * flag is set, further errors do nothing.
 */
package com.ixvobex.tracker

import android.content.Context
import android.graphics.Bitmap
import android.net.http.SslError
import android.webkit.CookieManager
import android.webkit.SslErrorHandler
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import java.io.ByteArrayInputStream

class OfflineWebViewClient(
    private val offline: MutableState<Boolean>,
    private val loading: MutableState<Boolean>,
    private val progress: MutableFloatState,
    private val context: Context,
    private val retryEnabled: MutableState<Boolean>
) : WebViewClient() {

    override fun onPageStarted(view: WebView, loadedUrl: String?, favicon: Bitmap?) {
        super.onPageStarted(view, loadedUrl, favicon)

        // The page loaded after an error and any load while offline leave loading untouched, so
        // the error path doesn't switch loading back on.
        if (!loadedUrl.isNullOrBlank() && loadedUrl != BLANK_PAGE && !offline.value) {
            loading.value = true
        }
    }

    override fun onPageFinished(view: WebView, loadedUrl: String?) {
        super.onPageFinished(view, loadedUrl)
        // Writes cookies to persistent storage after each finished page so they survive the
        // process ending.
        CookieManager.getInstance().flush()
        if (!loadedUrl.isNullOrBlank() && loadedUrl != BLANK_PAGE) {
            loading.value = false
            progress.floatValue = 1f
        }
    }

    override fun shouldInterceptRequest(
        view: WebView,
        request: WebResourceRequest
    ): WebResourceResponse? {
        val requestedUrl = request.url.toString()
        // Service worker scripts are replaced with an empty script so they never register
        if (requestedUrl.contains("sw.js", ignoreCase = true) ||
            requestedUrl.contains("service-worker.js", ignoreCase = true)
        ) {
            return WebResourceResponse(
                "application/javascript",
                "utf-8",
                ByteArrayInputStream(ByteArray(0))
            )
        }
        return super.shouldInterceptRequest(view, request)
    }

    override fun shouldOverrideUrlLoading(
        view: WebView,
        request: WebResourceRequest
    ): Boolean {
        val requestUrl = request.url.toString()

        // Only http(s) links are checked for connectivity: true cancels the navigation and shows
        // the offline page, while false lets WebView load it. Other schemes also get false, so
        // WebView handles them.
        if (requestUrl.startsWith("http", ignoreCase = true)) {
            if (!hasInternetConnection(context)) {
                showOfflinePage(
                    offline,
                    loading,
                    progress,
                    retryEnabled,
                    context
                )
                return true
            }
            return false
        }

        return false
    }

    override fun onReceivedError(
        view: WebView,
        request: WebResourceRequest?,
        error: WebResourceError
    ) {
        super.onReceivedError(view, request, error)

        // As in the callback below, local file failures get no offline page.
        if (request?.isForMainFrame == true && !request.url.toString().startsWith("file://", ignoreCase = true)) {
            handleMainFrameError(view)
        }
    }

    override fun onReceivedError(
        view: WebView,
        errorCode: Int,
        description: String,
        failingUrl: String
    ) {
        super.onReceivedError(view, errorCode, description, failingUrl)

        if (failingUrl.startsWith("file://", ignoreCase = true)) {
            return
        }

        handleMainFrameError(view)
    }

    override fun onReceivedSslError(
        view: WebView,
        handler: SslErrorHandler,
        error: SslError
    ) {
        // Every certificate error is refused, so such a page does not load.
        handler.cancel()
    }

    private fun handleMainFrameError(view: WebView) {
        // Once offline, later errors return early, so the blank page isn't reloaded for each
        // failure.
        if (offline.value) {
            return
        }

        // Stopping and then loading the blank page replaces the failed page's error content before
        // the offline state is shown.
        view.stopLoading()
        view.loadUrl(BLANK_PAGE)

        showOfflinePage(
            offline,
            loading,
            progress,
            retryEnabled,
            context
        )
    }
}
