/*
 * Checks how the chrome client answers a page's geolocation prompt, depending on the app's
 * location permission. prompt hands the client a recording callback. answer plays the result of
 * the permission request the app started last. The tests call them in that order, because the
 * callback records only what the app passes once it decides.
 */
package com.ixvobex.tracker

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.webkit.GeolocationPermissions
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Plays the page's part: a geolocation prompt reaches the chrome client that MainActivity installed. */
@RunWith(RobolectricTestRunner::class)
class GeolocationTest {
    private val location = arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)

    /**
     * Keeps origin and allow for each call and drops retain.
     */
    private class Answers : GeolocationPermissions.Callback {
        val given = mutableListOf<Pair<String, Boolean>>()
        override fun invoke(origin: String, allow: Boolean, retain: Boolean) {
            given += origin to allow
        }
    }

    private fun AppRun.prompt(origin: String) = Answers().also {
        shadowOf(webView).webChromeClient.onGeolocationPermissionsShowPrompt(origin, it)
        settle()
    }

    /** Plays the system permission dialog: answers the app's latest request for location. */
    private fun AppRun.answer(result: Int) {
        val request = shadowOf(activity).nextStartedActivityForResult.intent
        // The request must name fine and coarse location, in that order.
        assertArrayEquals(location, request.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES))
        val answer = Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, location)
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, intArrayOf(result, result))
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, answer)
        settle()
    }

    @Test
    fun grantedPermissionAllowsAtOnce() {
        // Granting before launch means the app starts no request, so the prompt is answered
        // synchronously.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(*location)
        val run = AppRun(online = true)
        assertEquals(listOf("https://app.example" to true), run.prompt("https://app.example").given)
    }

    @Test
    fun withoutPermissionThePromptWaitsForTheSystemAnswer() {
        val run = AppRun(online = true)
        // The launch has already asked, because permission was missing. Answering that request
        // clears it, so the next answer reads the request started by the prompt.
        run.answer(PackageManager.PERMISSION_DENIED) // asked at start

        val denied = run.prompt("https://app.example")
        // Nothing is recorded until the system answers.
        assertEquals(emptyList<Any>(), denied.given)
        run.answer(PackageManager.PERMISSION_DENIED)
        assertEquals(listOf("https://app.example" to false), denied.given)

        val allowed = run.prompt("https://maps.example")
        run.answer(PackageManager.PERMISSION_GRANTED)
        assertEquals(listOf("https://maps.example" to true), allowed.given)
    }
}
