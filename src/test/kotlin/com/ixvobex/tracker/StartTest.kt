/*
 * Checks the launch results. Online, the WebView has JavaScript on, the SkyTracker bridge and the
 * dashboard URL. Offline, nothing is loaded and the offline title shows. Back goes through the
 * WebView history while there is any and otherwise finishes the activity.
 */
package com.ixvobex.tracker

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Test
    fun onlineStartLoadsTheDashboardWithTheBridge() {
        val run = AppRun(online = true)
        val webView = shadowOf(run.webView)
        assertTrue(run.webView.settings.javaScriptEnabled)
        assertTrue(webView.getJavascriptInterface("SkyTracker") is DashboardRetryBridge)
        assertEquals("https://app.example/gt/", webView.lastLoadedUrl)
    }

    @Test
    fun offlineStartShowsTheOfflineScreen() {
        val run = AppRun(online = false)
        assertNull(shadowOf(run.webView).lastLoadedUrl)
        assertTrue(run.texts().contains("اتصال اینترنت برقرار نیست"))
    }

    @Test
    fun backWalksTheWebViewHistoryThenFinishes() {
        val run = AppRun(online = true)
        val webView = shadowOf(run.webView)
        // The shadow fakes the history; no second page was ever loaded.
        webView.setCanGoBack(true)
        run.activity.onBackPressedDispatcher.onBackPressed()
        assertEquals(1, webView.goBackInvocations)
        assertFalse(run.activity.isFinishing)

        webView.setCanGoBack(false)
        run.activity.onBackPressedDispatcher.onBackPressed()
        // The count stays at 1, because with no history Back finishes the activity instead.
        assertEquals(1, webView.goBackInvocations)
        assertTrue(run.activity.isFinishing)
    }
}
