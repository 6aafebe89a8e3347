/*
 * Helpers shared by the Robolectric tests of the portal screens. They switch the emulated device's
 * internet on or off, run the main looper's queued work, write a signed-in profile into the
 * preferences file the app caches it in, and assert what a portal screen sets up. setInternet has
 * to run before an activity is built, because the offline helper relies on the screen checking the
 * connection during setup().
 */
package com.torbezo.genetics

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.webkit.WebView
import app.callbacks.PdfSaveBridge
import app.callbacks.ProfileWebClient
import app.callbacks.WindowCreationChromeClient
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowNetworkCapabilities

/** Robolectric's default network has no internet: this gives the device one, or takes it away. */
fun setInternet(online: Boolean) {
    val cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)!!
    // Offline only marks the default network inactive and leaves any capabilities set earlier in
    // place.
    shadowOf(cm).setDefaultNetworkActive(online)
    if (online) {
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        // The capabilities are attached to the active network, so a later read of that network's
        // capabilities sees NET_CAPABILITY_INTERNET.
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
    }
}

/**
 * Runs every task queued on the main looper. Tests call it after posted work, such as evaluated
 * JavaScript or toasts, before checking the result.
 */
fun idle() = shadowOf(Looper.getMainLooper()).idle()

/**
 * cacheProfile pairs values with these keys by position, so this order is the order callers pass
 * the fields in.
 */
val cacheKeys = listOf("current_uid", "current_role", "current_username", "current_first_name", "current_last_name", "current_email")

fun cache(context: Context) = context.getSharedPreferences("nomad_auth_cache", Context.MODE_PRIVATE)!!

fun cacheProfile(context: Context, vararg values: String) {
    val editor = cache(context).edit()
    // zip stops at the shorter list. cacheProfile(ctx, "u-ana") writes only current_uid, and any
    // values past the sixth are dropped.
    cacheKeys.zip(values).forEach { (key, value) -> editor.putString(key, value) }
    // commit writes synchronously, so the activity reads the new values at once.
    editor.commit()
}

/** A portal's WebView: its page loaded, the "Android" bridge and the clients set. */
fun assertPortalSetUp(webView: WebView, url: String) {
    assertEquals(url, shadowOf(webView).lastLoadedUrl)
    assertTrue(shadowOf(webView).getJavascriptInterface("Android") is PdfSaveBridge)
    assertTrue(webView.webViewClient is ProfileWebClient)
    assertTrue(webView.webChromeClient is WindowCreationChromeClient)
}

/** Offline, a portal shows only a dialog that can't be cancelled, and its OK closes the screen. */
fun assertOfflineDialogClosesTheScreen(portal: Class<out Activity>) {
    // Must be set before the build, since the dialog is expected to appear during setup().
    setInternet(false)
    val activity = Robolectric.buildActivity(portal).setup().get()
    val dialog = ShadowAlertDialog.getLatestAlertDialog()
    assertFalse(shadowOf(dialog).isCancelable)
    dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
    // Lets any work posted by the click run before finishing is checked.
    idle()
    assertTrue(activity.isFinishing)
}
