/*
 * Prints instead of asserting. It launches online against stubs/releases.json, read relative to
 * the working directory, and waits up to about 2 s for an update dialog.
 */
package com.ixvobex.tracker

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

/**
 * The app's start here: `mvn -q test -Dtest=StartApp` launches MainActivity under Robolectric, its
 * host on this machine, on a device with a network, against the stand-in update server serving
 * stubs/releases.json, and prints what it loads and shows.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        val run = AppRun(online = true, releases = File("stubs/releases.json").readText())
        run.awaitUpdateCheck { run.dialogShowing }
        println("MainActivity started; its WebView loads ${shadowOf(run.webView).lastLoadedUrl}")
        println("On screen: ${run.texts()}")
    }
}
