/*
 * Each test builds one AppRun, which launches the app in a fixed order. It writes the releases
 * file, sets the update URL property to the local server and sets the connectivity state, and only
 * then runs controller.setup. After launch, tests move time forward with settle and switch the
 * network with setOnline. They find semantics nodes by their exact merged text in the activity
 * window and in any showing dialog. The file and the server sit in the companion, so every AppRun
 * in the JVM shares one server and rewrites the same file.
 */
package com.ixvobex.tracker

import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import com.ixvobex.tracker.stubs.UpdateServer
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowNetworkCapabilities
import java.io.File
import java.time.Duration

/**
 * Starts MainActivity under Robolectric and reads and taps what its Compose windows show. Its update
 * check goes to the stand-in UpdateServer on this machine, which serves the given releases.
 */
class AppRun(online: Boolean, releases: String = "[]") {
    val controller = Robolectric.buildActivity(MainActivity::class.java)
    val activity: MainActivity get() = controller.get()
    private val shownDialog get() = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }
    val dialogShowing: Boolean get() = shownDialog != null

    init {
        // UpdateServer reads this file on every request, so the releases given here are the ones
        // served during this launch.
        releasesFile.writeText(releases)
        System.setProperty(UPDATE_CHECK_URL_PROPERTY, updateServer.url)
        // The network state is set before setup so the activity sees it at launch.
        setOnline(online)
        controller.setup()
        settle()
        // Lets the update check, which answers on another thread, finish within this test.
        if (online) awaitUpdateCheck(ticks = 3)
    }

    /**
     * single() throws if the view tree holds no WebView or more than one.
     */
    val webView: WebView get() = views(activity.window.decorView).filterIsInstance<WebView>().single()

    fun setOnline(online: Boolean) {
        val connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)!!
        // Each call replaces the capabilities of the active network. Offline means a fresh set
        // without INTERNET, not a missing network.
        val capabilities = ShadowNetworkCapabilities.newInstance()
        if (online) shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, capabilities)
    }

    /** Runs the main looper's work for the given time, Compose frames and effects included. */
    fun settle(millis: Long = 100) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    /** Gives the update check, which runs on another thread, ticks × 100 ms to answer, or until done. */
    fun awaitUpdateCheck(ticks: Int = 20, done: () -> Boolean = { false }) = repeat(ticks) {
        // done is checked before each sleep, so a condition that is already true returns at once.
        // The default of 20 ticks waits at most about 2 s of real time.
        if (done()) return
        Thread.sleep(100)
        settle()
    }

    fun nodes(): List<SemanticsNode> {
        // Only the latest dialog is searched, and only while it is showing.
        val windows = listOfNotNull(activity.window, shownDialog?.window)
        return windows.flatMap { views(it.decorView) }.filterIsInstance<RootForTest>()
            .flatMap { it.semanticsOwner.getAllSemanticsNodes(mergingEnabled = true) }
    }

    fun texts(): List<String> = nodes().flatMap { it.texts() }

    /**
     * first throws NoSuchElementException when no node carries this exact text.
     */
    fun node(text: String): SemanticsNode = nodes().first { text in it.texts() }

    private fun SemanticsNode.texts() = config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text }

    fun click(text: String) {
        node(text).config[SemanticsActions.OnClick].action!!.invoke()
        // settle runs the recomposition that the click triggered, so the texts read next show its
        // effect.
        settle()
    }

    /**
     * Walks the tree depth-first and lists each parent before its children.
     */
    private fun views(view: View): List<View> =
        listOf(view) + ((view as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { views(group.getChildAt(it)) } } ?: emptyList())

    private companion object {
        // deleteOnExit removes the file when the JVM exits.
        val releasesFile: File = File.createTempFile("releases", ".json").apply { deleteOnExit() }
        val updateServer = UpdateServer(releasesFile)
    }
}
