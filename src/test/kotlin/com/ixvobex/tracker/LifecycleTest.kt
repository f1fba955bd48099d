/*
 * Checks that the WebView follows the activity: resumed after setup, paused on pause, destroyed on
 * destroy. It also checks that the app adds exactly one lifecycle observer and that destroy
 * removes it. observers reads LifecycleRegistry's private observerMap by reflection, so a change
 * inside androidx can break it.
 */
package com.ixvobex.tracker

import androidx.lifecycle.LifecycleRegistry
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LifecycleTest {
    /** The activity's observer map; the registry starts a new one once destroyed. */
    private fun AppRun.observers() = LifecycleRegistry::class.java.getDeclaredField("observerMap")
        .apply { isAccessible = true }.get(activity.lifecycle) as Iterable<*>

    /**
     * Counts only observers whose class is in the app's package, so observers from libraries are
     * ignored.
     */
    private fun Iterable<*>.fromApp() =
        count { (it as Map.Entry<*, *>).key!!.javaClass.name.startsWith("com.ixvobex.tracker") }

    @Test
    fun activityLifecycleReachesTheWebView() {
        val run = AppRun(online = true)
        val webView = shadowOf(run.webView)
        assertTrue(webView.wasOnResumeCalled())
        assertFalse(webView.wasOnPauseCalled())
        // The map is taken before destroy, so the assertion after destroy checks this old map and
        // not the new one.
        val observers = run.observers()
        assertEquals(1, observers.fromApp())

        run.controller.pause()
        assertTrue(webView.wasOnPauseCalled())
        assertFalse(webView.wasDestroyCalled())

        run.controller.stop().destroy()
        run.settle()
        assertTrue(webView.wasDestroyCalled())
        assertEquals(0, observers.fromApp())
    }
}
