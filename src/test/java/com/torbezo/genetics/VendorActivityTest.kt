/*
 * Robolectric tests for VendorActivity. Each test starts online, builds the screen through setup()
 * and then drives its toolbar, drawer items, WebView clients, download listener, JavaScript bridge
 * and back button. They check the loaded URL, the started intents, the evaluated script, the
 * toasts and the saved files. The internet switch, looper idling and profile cache come from the
 * TestSupport helpers.
 */
package com.torbezo.genetics

import android.app.DownloadManager
import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.util.Base64
import android.view.View
import android.webkit.WebResourceRequest
import android.webkit.WebView
import androidx.appcompat.widget.Toolbar
import app.callbacks.PdfSaveBridge
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File

/**
 * A main-frame GET with a user gesture and no headers, so shouldOverrideUrlLoading can be called
 * with nothing but a URL.
 */
fun request(url: String) = object : WebResourceRequest {
    override fun getUrl(): Uri = Uri.parse(url)
    override fun isForMainFrame() = true
    override fun isRedirect() = false
    override fun hasGesture() = true
    override fun getMethod() = "GET"
    override fun getRequestHeaders() = emptyMap<String, String>()
}

@RunWith(RobolectricTestRunner::class)
class VendorActivityTest {
    /**
     * Every test starts online. The offline test switches internet off inside its shared helper.
     */
    @Before
    fun setUp() = setInternet(true)

    /**
     * setup() carries the activity through create, start and resume, so its WebView and drawer are
     * already wired.
     */
    private fun open() = Robolectric.buildActivity(VendorActivity::class.java).setup().get()

    @Test
    fun thePortalLoadsItsPageWithTheBridgeAndClientsAndTheToolbarOpensTheDrawer() {
        val activity = open()
        assertPortalSetUp(activity.webView, "https://vendor-portal.example/app/")

        val navButton = ArrayList<View>()
        // The toolbar's navigation button is found by its "Menú" content description, the one the
        // drawer toggle gives it.
        activity.findViewById<Toolbar>(R.id.toolbar).findViewsWithText(navButton, "Menú", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION)
        assertEquals(View.GONE, activity.navView.visibility)
        navButton.single().performClick()
        assertEquals(View.VISIBLE, activity.navView.visibility)
    }

    @Test
    fun drawerItemsLoadTheirPageOpenTheDeletionScreenOrLogOut() {
        val activity = open()
        // The drawer is opened first so the test can see that picking an item hides it again.
        activity.drawerLayout.openDrawer(0)
        activity.findViewById<View>(R.id.nav_catalog).performClick()
        assertEquals("https://sales-tools.example/catalog/", shadowOf(activity.webView).lastLoadedUrl)
        assertEquals(View.GONE, activity.navView.visibility)

        activity.findViewById<View>(R.id.nav_delete_account).performClick()
        // nextStartedActivity removes the intent it returns, so later reads see only activities
        // started afterwards.
        assertEquals(AccountDeletionActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)

        // A signed-in user and a full cached profile are set up so the test can see logout clear
        // both.
        FirebaseAuth.getInstance().currentUser = FirebaseUser("u-ana", "ana@example.com")
        cacheProfile(activity, "u-ana", "vendor", "ana", "Ana", "Ruiz", "ana@example.com")
        activity.findViewById<View>(R.id.nav_logout).performClick()
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(LoginActivity::class.java.name, intent.component!!.className)
        // The flags are compared for equality, so any extra flag on the login intent fails the
        // test.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK, intent.flags)
        assertNull(FirebaseAuth.getInstance().currentUser)
        assertTrue(cache(activity).all.isEmpty())
        assertTrue(activity.isFinishing)
    }

    @Test
    fun aFinishedPortalPageGetsTheCachedEscapedProfileOnlyWithACachedUid() {
        val activity = open()
        val client = activity.webView.webViewClient
        client.onPageFinished(activity.webView, "https://vendor-portal.example/app/")
        idle()
        // With no cached uid the finished page gets no script at all.
        assertNull(shadowOf(activity.webView).lastEvaluatedJavascript)

        cacheProfile(activity, "u-ana", "vendor", "ana", "Ana", "O'Brien", "ana@example.com")
        // The portal address appears here only inside the path. Since no script runs, the page
        // must be matched on more than a plain substring.
        client.onPageFinished(activity.webView, "https://news.example/vendor-portal.example/app/")
        idle()
        assertNull(shadowOf(activity.webView).lastEvaluatedJavascript)
        client.onPageFinished(activity.webView, "https://vendor-portal.example/app/")
        idle()
        val script = shadowOf(activity.webView).lastEvaluatedJavascript
        // First and last names are joined with a space, and the apostrophe is escaped with a
        // backslash so the single-quoted JavaScript string does not end early.
        assertTrue(script.contains("localStorage.setItem('nomad_profile_name', 'Ana O\\'Brien');"))
        assertTrue(script.contains("localStorage.setItem('nomad_profile_uid', 'u-ana');"))
    }

    @Test
    fun outsideLinksOpenOutsideTheWebView() {
        val activity = open()
        val client = activity.webView.webViewClient
        // True means the WebView does not load the link itself; instead an ACTION_VIEW intent
        // carrying the same URL is started.
        assertTrue(client.shouldOverrideUrlLoading(activity.webView, request("https://api.whatsapp.com/send?phone=1")))
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("https://api.whatsapp.com/send?phone=1", intent.dataString)
        assertTrue(client.shouldOverrideUrlLoading(activity.webView, request("intent://scan/#Intent;scheme=scanner;package=com.example.scanner;end")))
        val scan = shadowOf(activity).nextStartedActivity
        assertEquals("scanner://scan/", scan.dataString)
        assertEquals("com.example.scanner", scan.`package`)

        // A portal URL returns false, so the WebView loads it itself and no activity is started.
        assertFalse(client.shouldOverrideUrlLoading(activity.webView, request("https://vendor-portal.example/tracking/")))
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun downloadsGoToTheDownloadManagerOrAsBase64ThroughTheBridge() {
        val activity = open()
        val web = shadowOf(activity.webView)
        // An http(s) URL is queued with the DownloadManager, and the toast names the file taken
        // from the Content-Disposition header, "report.pdf".
        web.downloadListener.onDownloadStart("https://files.example/report.pdf", "UA", "attachment; filename=report.pdf", "application/pdf", 10)
        val downloads = shadowOf(activity.getSystemService(DownloadManager::class.java))
        assertEquals(1, downloads.requestCount)
        assertEquals("Descargando: report.pdf", ShadowToast.getTextOfLatestToast())

        // A blob: URL is not queued. Instead a script is evaluated that reads the blob and passes
        // its Base64 and the same filename to Android.savePdfBase64.
        web.downloadListener.onDownloadStart("blob:https://vendor-portal.example/1", "UA", "attachment; filename=report.pdf", "application/pdf", 10)
        idle()
        assertTrue(web.lastEvaluatedJavascript.contains("const filename = 'report.pdf';"))
        assertTrue(web.lastEvaluatedJavascript.contains("Android.savePdfBase64(base64, filename);"))

        val bridge = web.getJavascriptInterface("Android") as PdfSaveBridge
        // The bridge decodes the Base64 back to "%PDF-1.4" and writes it under the app's external
        // Downloads folder with the given name.
        bridge.savePdfBase64(Base64.encodeToString("%PDF-1.4".toByteArray(), Base64.DEFAULT), "report.pdf")
        idle()
        val file = File(activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "report.pdf")
        assertEquals("%PDF-1.4", file.readText())
        assertEquals("Archivo guardado en Descargas: report.pdf", ShadowToast.getTextOfLatestToast())

        // Empty Base64 ends in the failure toast rather than the saved-file toast.
        bridge.savePdfBase64("", "empty.pdf")
        idle()
        assertEquals("No se pudo guardar el archivo", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun windowOpenLoadsIntoTheMainWebViewAndBackWalksItsHistoryFirst() {
        val activity = open()
        // Following WebView's onCreateWindow contract, the transport rides in message.obj and the
        // chrome client puts the new popup WebView into it.
        val transport = activity.webView.WebViewTransport()
        val message = Message.obtain(Handler(Looper.getMainLooper()), 0, transport)
        assertTrue(activity.webView.webChromeClient!!.onCreateWindow(activity.webView, false, true, message))
        val popup = transport.webView!!
        assertNotSame(activity.webView, popup)
        // The popup intercepts its first load and sends the URL to the main WebView, so
        // window.open navigation stays in a single view.
        assertTrue(popup.webViewClient.shouldOverrideUrlLoading(popup, request("https://vendor-portal.example/tracking/")))
        assertEquals("https://vendor-portal.example/tracking/", shadowOf(activity.webView).lastLoadedUrl)

        // With two history entries the first back press steps back once without finishing. After
        // that no earlier entry remains, so the second press closes the screen.
        shadowOf(activity.webView).pushEntryToHistory("https://vendor-portal.example/app/")
        shadowOf(activity.webView).pushEntryToHistory("https://vendor-portal.example/tracking/")
        activity.onBackPressed()
        assertEquals(1, shadowOf(activity.webView).goBackInvocations)
        assertFalse(activity.isFinishing)
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun withoutInternetTheDialogCannotBeCancelledAndItsOkClosesTheScreen() = assertOfflineDialogClosesTheScreen(VendorActivity::class.java)
}
