/*
 * Calls the clients that MainActivity installed directly, with hand-made requests and errors, and
 * reads the outcome from the Compose semantics and the WebView shadow. The tests cover the
 * progress bar, the offline screen for main-frame network errors on the app's pages, cancelling
 * http(s) navigation while offline, empty service worker scripts and refusing certificate errors.
 * Each test starts online, so the dashboard has loaded before any client is called.
 */
package com.ixvobex.tracker

import android.net.Uri
import android.net.http.SslCertificate
import android.net.http.SslError
import android.webkit.SslErrorHandler
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebViewClient
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import com.ixvobex.tracker.stubs.ShadowServiceWorkerController
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Plays the WebView engine's part: calls the clients that MainActivity installed. */
@RunWith(RobolectricTestRunner::class)
class WebViewClientsTest {
    private val offlineTitle = "اتصال اینترنت برقرار نیست"
    private val dashboard = "https://app.example/gt/"

    /**
     * Only the URL and whether the request is for the main frame vary between requests.
     */
    private fun request(url: String, mainFrame: Boolean = true) = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = mainFrame
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    private val error = object : WebResourceError() {
        override fun getErrorCode() = WebViewClient.ERROR_HOST_LOOKUP
        override fun getDescription() = "net::ERR_NAME_NOT_RESOLVED"
    }

    /**
     * Gives the value of the first progress bar, or null when none is shown.
     */
    private fun AppRun.progress(): Float? =
        nodes().firstNotNullOfOrNull { it.config.getOrNull(SemanticsProperties.ProgressBarRangeInfo)?.current }

    @Test
    fun progressShowsUntilThePageFinishes() {
        val run = AppRun(online = true)
        val chrome = shadowOf(run.webView).webChromeClient
        chrome.onProgressChanged(run.webView, 45)
        run.settle()
        // The progress of 45 shows as 0.45, so the bar's range is 0 to 1.
        assertEquals(0.45f, run.progress())
        chrome.onProgressChanged(run.webView, 100)
        run.settle()
        assertNull(run.progress())

        chrome.onProgressChanged(run.webView, 45)
        // onPageFinished hides the bar even though progress stopped at 45.
        shadowOf(run.webView).webViewClient.onPageFinished(run.webView, dashboard)
        run.settle()
        assertNull(run.progress())
    }

    @Test
    fun mainFrameNetworkErrorsShowTheOfflineScreenOnce() {
        val run = AppRun(online = true)
        val client = shadowOf(run.webView).webViewClient
        // None of these three errors changes the page: a subresource, the deprecated overload, and
        // a main-frame error for an asset URL.
        client.onReceivedError(run.webView, request("$dashboard/logo.png", mainFrame = false), error)
        @Suppress("DEPRECATION")
        client.onReceivedError(run.webView, -1, "missing", "file:///android_asset/x.html")
        client.onReceivedError(run.webView, request("file:///android_asset/x.html"), error)
        run.settle()
        assertEquals(dashboard, shadowOf(run.webView).lastLoadedUrl)
        assertFalse(offlineTitle in run.texts())

        client.onReceivedError(run.webView, request(dashboard), error)
        run.settle()
        // A main-frame error on the dashboard replaces the page with about:blank and shows the
        // offline screen.
        assertEquals("about:blank", shadowOf(run.webView).lastLoadedUrl)
        assertTrue(offlineTitle in run.texts())

        run.webView.loadUrl("$dashboard#map")
        // A second error leaves the URL as it was, so about:blank is loaded only once.
        client.onReceivedError(run.webView, request(dashboard), error)
        assertEquals("$dashboard#map", shadowOf(run.webView).lastLoadedUrl)
    }

    @Test
    fun httpLinksWhileOfflineAreCancelled() {
        val run = AppRun(online = true)
        val client = shadowOf(run.webView).webViewClient
        run.setOnline(false)
        // A tel: link is not overridden and no offline screen appears. An https link is cancelled
        // with true and brings up the offline screen.
        assertFalse(client.shouldOverrideUrlLoading(run.webView, request("tel:+100")))
        run.settle()
        assertFalse(offlineTitle in run.texts())
        assertTrue(client.shouldOverrideUrlLoading(run.webView, request("https://app.example/gt/map")))
        run.settle()
        assertTrue(offlineTitle in run.texts())
    }

    @Test
    fun requestRules() {
        val run = AppRun(online = true)
        val client = shadowOf(run.webView).webViewClient
        for (script in listOf("https://app.example/sw.js", "https://app.example/gt/service-worker.js")) {
            // Both service worker script names get an empty JavaScript body; read returns -1 at
            // the first byte.
            val answer = client.shouldInterceptRequest(run.webView, request(script, mainFrame = false))!!
            assertEquals("application/javascript", answer.mimeType)
            assertEquals(-1, answer.data.read())
        }
        assertNull(client.shouldInterceptRequest(run.webView, request("https://app.example/gt/app.js", mainFrame = false)))
        // The service worker client was recorded by the shadow when the app set it. It lets
        // ordinary scripts through.
        assertNull(ShadowServiceWorkerController.client!!.shouldInterceptRequest(request("https://app.example/gt/app.js")))

        var cancelled = false
        val handler = object : SslErrorHandler() {
            override fun cancel() { cancelled = true }
            // proceed throws, so the test fails if the client ever goes past the error.
            override fun proceed() = throw AssertionError("proceeded past a certificate error")
        }
        val certificate = @Suppress("DEPRECATION") SslCertificate("app.example", "issuer", "", "")
        client.onReceivedSslError(run.webView, handler, SslError(SslError.SSL_UNTRUSTED, certificate, dashboard))
        assertTrue(cancelled)
    }
}
