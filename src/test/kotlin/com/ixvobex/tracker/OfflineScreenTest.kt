/*
 * Drives the offline screen that appears when the app starts with no network; its Persian texts
 * are matched as shown. The first test ties the connectivity poll to Robolectric's clock. Retry
 * stays disabled until a poll sees the network, and a tap then either stays offline with a message
 * or loads the dashboard. The second test calls the page's JavaScript bridge from a worker thread.
 */
package com.ixvobex.tracker

import androidx.compose.ui.semantics.SemanticsProperties
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import kotlin.concurrent.thread

@RunWith(RobolectricTestRunner::class)
class OfflineScreenTest {
    private val title = "اتصال اینترنت برقرار نیست"
    private val retry = "بارگذاری مجدد"
    private val waiting = "در حال انتظار برای اتصال اینترنت…"
    private val connected = "اتصال برقرار است؛ می\u200cتوانید دوباره بارگذاری کنید."

    /**
     * Retry counts as enabled when its node lacks the Disabled property.
     */
    private fun AppRun.retryEnabled() = SemanticsProperties.Disabled !in node(retry).config

    @Test
    fun offlineScreenPollsThenRetries() {
        val run = AppRun(online = false)
        assertTrue(run.texts().containsAll(listOf(title, waiting)))
        assertFalse(run.retryEnabled())
        // Back online: the next poll, 1.5 s after the last, enables retry.
        run.setOnline(true)
        run.settle(1000)
        // After 1000 ms no poll has run yet, so retry is still disabled.
        assertFalse(run.retryEnabled())
        run.settle(500)
        assertTrue(connected in run.texts())
        assertTrue(run.retryEnabled())

        // Offline again by the tap: retry stays on the offline screen; online: it loads the dashboard.
        run.setOnline(false)
        run.click(retry)
        assertTrue("هنوز اتصال اینترنت برقرار نیست." in run.texts())
        assertFalse(run.retryEnabled())
        // null means the WebView has never been asked to load anything.
        assertNull(shadowOf(run.webView).lastLoadedUrl)

        run.setOnline(true)
        // 1500 ms covers a full poll interval, so retry is enabled again before the tap.
        run.settle(1500)
        run.click(retry)
        assertFalse(title in run.texts())
        assertEquals("https://app.example/gt/", shadowOf(run.webView).lastLoadedUrl)
    }

    @Test
    fun bridgeRetriesOnTheUiThread() {
        val run = AppRun(online = false)
        run.setOnline(true)
        val bridge = shadowOf(run.webView).getJavascriptInterface("SkyTracker") as DashboardRetryBridge
        // join makes sure the bridge call has returned. The URL is still null until settle runs
        // the main looper, which shows the load was posted there.
        thread { bridge.retryDashboard() }.join()
        assertNull(shadowOf(run.webView).lastLoadedUrl)
        run.settle()
        assertEquals("https://app.example/gt/", shadowOf(run.webView).lastLoadedUrl)
        assertFalse(title in run.texts())
    }
}
