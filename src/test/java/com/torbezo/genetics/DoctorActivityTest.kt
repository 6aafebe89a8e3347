package com.torbezo.genetics

import android.content.DialogInterface
import app.callbacks.PdfSaveBridge
import app.callbacks.ProfileWebClient
import app.callbacks.WindowCreationChromeClient
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class DoctorActivityTest {
    @Before
    fun setUp() = setInternet(true)

    private fun open() = Robolectric.buildActivity(DoctorActivity::class.java).setup().get()

    @Test
    fun thePortalLoadsItsPageWithTheBridgeAndClients() {
        val activity = open()
        val web = shadowOf(activity.webView)
        assertEquals("https://doctor-portal.example/app/", web.lastLoadedUrl)
        assertTrue(web.getJavascriptInterface("Android") is PdfSaveBridge)
        assertTrue(activity.webView.webViewClient is ProfileWebClient)
        assertTrue(activity.webView.webChromeClient is WindowCreationChromeClient)
    }

    @Test
    fun aFinishedPageGetsTheCachedProfileAndABlobDownloadReachesTheBridge() {
        val activity = open()
        val web = shadowOf(activity.webView)
        cacheProfile(activity, "u-doc", "doctor", "dra", "", "", "dra@example.com")
        activity.webView.webViewClient.onPageFinished(activity.webView, "https://doctor-portal.example/app/")
        idle()
        // With no first or last name the username stands for the name.
        assertTrue(web.lastEvaluatedJavascript.contains("localStorage.setItem('nomad_profile_name', 'dra');"))

        web.downloadListener.onDownloadStart("blob:https://doctor-portal.example/2", "UA", "attachment; filename=it's.pdf", "application/pdf", 10)
        idle()
        assertTrue(web.lastEvaluatedJavascript.contains("const filename = 'it\\'s.pdf';"))
        assertTrue(web.lastEvaluatedJavascript.contains("Android.savePdfBase64(base64, filename);"))
    }

    @Test
    fun withoutInternetTheDialogCannotBeCancelledAndItsOkClosesTheScreen() {
        setInternet(false)
        val activity = open()
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertFalse(shadowOf(dialog).isCancelable)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        assertTrue(activity.isFinishing)
    }
}
