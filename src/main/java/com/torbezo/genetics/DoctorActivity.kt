/*
 * Hosts the doctor portal in a WebView inside a navigation drawer. onCreate reads network state
 * once. With no internet it shows only a blocking dialog and returns before any view is set.
 * Otherwise it wires the toolbar toggle, the web and chrome clients, the download listener and the
 * "Android" bridge, then loads the portal page. Drawer items reload that page, open
 * AccountDeletionActivity, or sign out. Signing out removes the same cache keys PreferenceHolder
 * writes and returns to a fresh login task.
 */
package com.torbezo.genetics

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Bundle
import android.view.MenuItem
import android.webkit.CookieManager
import android.webkit.WebView
import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.drawerlayout.widget.DrawerLayout
import app.callbacks.DeleteConfirmClickListener
import app.callbacks.DownloadStartListener
import app.callbacks.PdfSaveBridge
import app.callbacks.ProfileWebClient
import app.callbacks.WindowCreationChromeClient
import com.google.android.material.navigation.NavigationView
import com.google.firebase.auth.FirebaseAuth
import dialog.AlertDialogBuilder

/**
 * The doctor's portal, set up as VendorActivity sets up the vendor's, with one page.
 */
class DoctorActivity : AppCompatActivity(), NavigationView.OnNavigationItemSelectedListener {

    lateinit var drawerLayout: DrawerLayout
    lateinit var navView: NavigationView
    lateinit var webView: WebView
    lateinit var toggle: ActionBarDrawerToggle

    /**
     * The first load and the drawer's app item both use this page.
     */
    private val urlApp = "https://doctor-portal.example/app/"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val connectivityManager = getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
        val isNetworkAvailable = connectivityManager?.activeNetwork?.let { network ->
            val networkCapabilities = connectivityManager.getNetworkCapabilities(network)
            // A network counts only if it reports the internet capability. A missing service or no
            // active network gives false.
            networkCapabilities?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) == true
        } ?: false

        // Without a connection only the dialog shows, and its OK closes the screen.
        if (!isNetworkAvailable) {
            val dialogBuilder = AlertDialogBuilder(this)
            val params = dialogBuilder.params
            params.title = "Sin internet"
            params.message = "No puedes entrar sin conexión. Conéctate a internet y vuelve a intentarlo."
            params.positiveButtonText = "OK"
            params.positiveButtonListener = DeleteConfirmClickListener(this, 1)
            // Because the dialog cannot be cancelled, Back or an outside tap cannot leave the
            // screen open with no content.
            params.cancelable = false
            dialogBuilder.create().show()
            // Returning here skips setContentView, so none of the lateinit view fields is assigned
            // on this path.
            return
        }

        setContentView(R.layout.activity_doctor)

        drawerLayout = findViewById(R.id.drawer_layout)
        navView = findViewById(R.id.nav_view)
        webView = findViewById(R.id.web_view)

        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)

        toggle = ActionBarDrawerToggle(this, drawerLayout, toolbar)
        drawerLayout.addDrawerListener(toggle)
        // syncState matches the toolbar's drawer icon to whether the drawer is open or closed
        // right now.
        toggle.syncState()

        navView.setNavigationItemSelectedListener(this)

        // Once a portal page finishes loading, the web client puts the cached profile into it, as
        // DoctorActivityTest checks.
        webView.webViewClient = ProfileWebClient(this, 0)
        webView.webChromeClient = WindowCreationChromeClient(this, 0)

        val webSettings = webView.settings
        webSettings.javaScriptEnabled = true
        webSettings.domStorageEnabled = true
        webSettings.databaseEnabled = true
        webSettings.allowFileAccess = true
        webSettings.allowContentAccess = true
        webSettings.javaScriptCanOpenWindowsAutomatically = true
        // Script may open windows, but with multiple windows off the WebView loads them in this
        // same view.
        webSettings.setSupportMultipleWindows(false)
        webSettings.useWideViewPort = true
        webSettings.loadWithOverviewMode = true
        webSettings.builtInZoomControls = true
        // Pinch zoom works, but the on-screen zoom buttons stay hidden.
        webSettings.setDisplayZoomControls(false)

        val cookieManager = CookieManager.getInstance()
        cookieManager.setAcceptCookie(true)
        // Third-party cookies must be enabled for each WebView; the global accept flag does not
        // cover them.
        cookieManager.setAcceptThirdPartyCookies(webView, true)

        // Page script calls Android.savePdfBase64 through this name. For blob downloads, the
        // download listener builds that call itself.
        webView.addJavascriptInterface(PdfSaveBridge(this), "Android")
        webView.setDownloadListener(DownloadStartListener(this, 0))

        webView.loadUrl(urlApp)
    }

    override fun onNavigationItemSelected(item: MenuItem) {
        // An unknown item does nothing except close the drawer.
        when (item.itemId) {
            R.id.nav_app -> webView.loadUrl(urlApp)
            R.id.nav_delete_account -> startActivity(Intent(this, AccountDeletionActivity::class.java))
            R.id.nav_logout -> {
                // Signing out and removing every key PreferenceHolder.save writes leaves no
                // session or cached profile for the next login.
                FirebaseAuth.getInstance().signOut()
                getSharedPreferences("nomad_auth_cache", MODE_PRIVATE).edit()
                    .remove("current_uid")
                    .remove("current_role")
                    .remove("current_username")
                    .remove("current_first_name")
                    .remove("current_last_name")
                    .remove("current_email")
                    .apply()

                val intent = Intent(this, LoginActivity::class.java)
                // NEW_TASK together with CLEAR_TASK empties the task, so Back from the login
                // cannot reach the portal or the deletion screen.
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                startActivity(intent)
                finish()
            }
        }
        // This runs after every choice, including sign-out after finish.
        drawerLayout.closeDrawers()
    }

    override fun onBackPressed() {
        // Back walks the WebView history first.
        if (webView.canGoBack()) {
            webView.goBack()
        } else {
            super.onBackPressed()
        }
    }

    companion object {
        /** The same escaping as VendorActivity's, for the doctor's scripts. */
        @JvmStatic
        fun escapeForJs(s: String): String = VendorActivity.escapeForJs(s)
    }
}
