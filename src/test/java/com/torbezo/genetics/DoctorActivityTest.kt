/*
 * Robolectric tests of the doctor portal: its WebView setup, the profile script run when a portal
 * page finishes, the blob download path into the "Android" bridge, and the offline dialog. Network
 * state is set before each activity is built, because onCreate reads it only once.
 */
package com.torbezo.genetics

import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DoctorActivityTest {
    @Before
    fun setUp() = setInternet(true)

    private fun open() = Robolectric.buildActivity(DoctorActivity::class.java).setup().get()

    @Test
    fun thePortalLoadsItsPageWithTheBridgeAndClients() {
        val activity = open()
        assertPortalSetUp(activity.webView, "https://doctor-portal.example/app/")
    }

    @Test
    fun aFinishedPortalPageGetsTheCachedProfileAndABlobDownloadReachesTheBridge() {
        val activity = open()
        val web = shadowOf(activity.webView)
        cacheProfile(activity, "u-doc", "doctor", "dra", "", "", "dra@example.com")
        // A finished page outside the portal must get no script at all.
        activity.webView.webViewClient.onPageFinished(activity.webView, "https://news.example/")
        idle()
        assertNull(web.lastEvaluatedJavascript)
        activity.webView.webViewClient.onPageFinished(activity.webView, "https://doctor-portal.example/app/")
        idle()
        // With no first or last name the username stands for the name.
        assertTrue(web.lastEvaluatedJavascript.contains("localStorage.setItem('nomad_profile_name', 'dra');"))

        // The filename in the disposition holds a quote, which tests the escaping.
        web.downloadListener.onDownloadStart("blob:https://doctor-portal.example/2", "UA", "attachment; filename=it's.pdf", "application/pdf", 10)
        idle()
        // In Kotlin source the doubled backslash is a single backslash, so the script text reads
        // it\'s.pdf inside single quotes.
        assertTrue(web.lastEvaluatedJavascript.contains("const filename = 'it\\'s.pdf';"))
        assertTrue(web.lastEvaluatedJavascript.contains("Android.savePdfBase64(base64, filename);"))
    }

    /**
     * The shared check requires that the dialog cannot be cancelled and that its OK finishes the
     * activity.
     */
    @Test
    fun withoutInternetTheDialogCannotBeCancelledAndItsOkClosesTheScreen() = assertOfflineDialogClosesTheScreen(DoctorActivity::class.java)
}
