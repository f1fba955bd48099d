/*
 * Checks the update dialog against releases served by the local UpdateServer, which always answers
 * with the highest version_code. launch waits until a dialog shows or about 2 s pass, so a case
 * that expects no dialog uses the whole wait. The labels clicked are the app's Persian button
 * texts.
 */
package com.ixvobex.tracker

import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class UpdateCheckTest {
    /**
     * With 7, the server serves 2.5. With 1, both entries tie, and maxByOrNull keeps the first, so
     * 1.0 is served.
     */
    private fun release(versionCode: Int) =
        """[{"version_code": 1, "version_name": "1.0", "download_url": "https://x.example/1.apk", "changelog": "old"},
            {"version_code": $versionCode, "version_name": "2.5", "download_url": "https://x.example/new.apk", "changelog": "Map fixes"}]"""

    private fun launch(releases: String) = AppRun(online = true, releases).apply { awaitUpdateCheck { dialogShowing } }

    @Test
    fun newerReleaseShowsTheDialogAndItsDownloadOpensTheLinkWhereAnAppCan() {
        val run = launch(release(versionCode = 7))
        assertTrue(run.dialogShowing)
        assertTrue(run.texts().containsAll(listOf("نسخه جدید (2.5) اپلیکیشن آماده دانلود است.", "Map fixes")))

        // With no app for the link, the tap opens nothing and the dialog stays.
        shadowOf(run.activity.application).checkActivities(true)
        run.click("دانلود و آپدیت")
        assertTrue(run.dialogShowing)

        shadowOf(run.activity.application).checkActivities(false)
        run.click("دانلود و آپدیت")
        val started = shadowOf(run.activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, started.action)
        assertEquals("https://x.example/new.apk", started.dataString)
        // A successful start of the download link closes the dialog.
        assertFalse(run.dialogShowing)
    }

    @Test
    fun laterClosesTheDialog() {
        val run = launch(release(versionCode = 7))
        run.click("بعداً")
        assertFalse(run.dialogShowing)
    }

    @Test
    fun noDialogForTheInstalledVersionA404OrAMalformedAnswer() {
        // versionCode 1 is installed; [] makes the server answer 404; a release without its names
        // makes checkForUpdate's getString throw.
        for (releases in listOf(release(versionCode = 1), "[]", """[{"version_code": 9}]""")) {
            // Each pass launches a new activity and rewrites the shared releases file.
            val run = launch(releases)
            assertFalse(releases, run.dialogShowing)
            // Whatever the update check returns, the dashboard still loads.
            assertEquals("https://app.example/gt/", shadowOf(run.webView).lastLoadedUrl)
        }
    }
}
