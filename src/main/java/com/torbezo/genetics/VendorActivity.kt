/*
 * Hosts the vendor's web tools in one WebView behind a navigation drawer. onCreate first checks
 * for an active network with the internet capability; without one it shows a non-cancelable alert
 * and returns before any layout is set. With a network it wires the toolbar toggle, the web and
 * chrome clients, JavaScript, storage, cookies, a JavaScript bridge named Android and a download
 * listener, then opens the main page. Drawer items load one of the fixed pages into the same
 * WebView, open account deletion, or sign out and restart at LoginActivity. Back walks WebView
 * history before leaving.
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

class VendorActivity : AppCompatActivity(), NavigationView.OnNavigationItemSelectedListener {

    /**
     * Assigned only after the network check passes; if onCreate returned early, any access to them
     * throws UninitializedPropertyAccessException.
     */
    lateinit var drawerLayout: DrawerLayout
    lateinit var navView: NavigationView
    lateinit var webView: WebView
    lateinit var toggle: ActionBarDrawerToggle

    /**
     * Each page item in the drawer maps to one of these fixed addresses; urlApp is also the first
     * page loaded.
     */
    private val urlApp = "https://vendor-portal.example/app/"
    private val urlCatalog = "https://sales-tools.example/catalog/"
    private val urlCommissions = "https://vendor-portal.example/commissions/"
    private val urlForm = "https://sales-tools.example/form/"
    private val urlTrack = "https://vendor-portal.example/tracking/"
    private val urlCrm = "https://sales-tools.example/crm/"
    private val urlCtiz = "https://sales-tools.example/quotes/"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // ==========================================================
        // BLOQUEO ESTRICTO POR INTERNET EN VENDEDOR
        // ==========================================================
        val connectivityManager = getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
        // Same test as the login screen: no service or no active network counts as offline, and so
        // does a network without the internet capability.
        val isNetworkAvailable = connectivityManager?.activeNetwork?.let { network ->
            val networkCapabilities = connectivityManager.getNetworkCapabilities(network)
            networkCapabilities?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) == true
        } ?: false

        if (!isNetworkAvailable) {
            // Despliega la alerta bloqueante
            val dialogBuilder = AlertDialogBuilder(this)
            val params = dialogBuilder.params
            params.title = "Sin internet"
            params.message = "No puedes entrar sin conexión. Conéctate a internet y vuelve a intentarlo."
            
            // Botón de confirmación
            params.positiveButtonText = "OK"
            // OK is handled by DeleteConfirmClickListener with this activity. With cancelable off, that
            // button is the only way to close the dialog.
            params.positiveButtonListener = DeleteConfirmClickListener(this, 2)
            
            // Evita que el usuario cierre el cuadro de diálogo tocando fuera de él
            params.cancelable = false
            dialogBuilder.create().show()
            // Returning here skips setContentView and all WebView setup, so the alert is the only
            // thing this activity shows.
            return
        }

        setContentView(R.layout.activity_vendor)

        drawerLayout = findViewById(R.id.drawer_layout)
        navView = findViewById(R.id.nav_view)
        webView = findViewById(R.id.web_view)

        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)

        // The toggle ties the toolbar's navigation button to the drawer; registering it as a
        // drawer listener keeps its icon in step as the drawer moves, and syncState aligns the
        // icon with the drawer's current state.
        toggle = ActionBarDrawerToggle(this, drawerLayout, toolbar)
        drawerLayout.addDrawerListener(toggle)
        toggle.syncState()

        navView.setNavigationItemSelectedListener(this)

        webView.webViewClient = ProfileWebClient(this, 1)
        webView.webChromeClient = WindowCreationChromeClient(this, 1)

        val webSettings = webView.settings
        webSettings.javaScriptEnabled = true
        webSettings.domStorageEnabled = true
        webSettings.databaseEnabled = true
        webSettings.allowFileAccess = true
        webSettings.allowContentAccess = true

        // Scripts may call window.open without a user gesture, but with multiple windows off the
        // WebView doesn't ask the chrome client for a new window, so such requests load in this
        // view.
        webSettings.javaScriptCanOpenWindowsAutomatically = true
        webSettings.setSupportMultipleWindows(false)

        webSettings.useWideViewPort = true
        webSettings.loadWithOverviewMode = true
        webSettings.builtInZoomControls = true
        // Pinch zoom stays available while the on-screen zoom buttons are hidden; wide viewport
        // plus overview mode fit the page width to the screen when it loads.
        webSettings.setDisplayZoomControls(false)

        val cookieManager = CookieManager.getInstance()
        cookieManager.setAcceptCookie(true)
        // Third-party cookie acceptance is set per WebView, so it is enabled on this instance in
        // addition to the global accept flag.
        cookieManager.setAcceptThirdPartyCookies(webView, true)

        // Page scripts reach PdfSaveBridge through the global name Android, and only its methods
        // annotated with @JavascriptInterface are callable from them.
        webView.addJavascriptInterface(PdfSaveBridge(this), "Android")
        webView.setDownloadListener(DownloadStartListener(this, 1))

        webView.loadUrl(urlApp)
    }

    override fun onNavigationItemSelected(item: MenuItem) {
        // The when yields a page address, or null for items that open another screen, sign out or
        // match nothing, so only page items reach loadUrl below.
        val url = when (item.itemId) {
            R.id.nav_app -> urlApp
            R.id.nav_ctiz -> urlCtiz
            R.id.nav_commissions -> urlCommissions
            R.id.nav_catalog -> urlCatalog
            R.id.nav_form -> urlForm
            R.id.nav_crm -> urlCrm
            R.id.nav_track -> urlTrack
            R.id.nav_delete_account -> {
                startActivity(Intent(this, AccountDeletionActivity::class.java))
                null
            }
            R.id.nav_logout -> {
                FirebaseAuth.getInstance().signOut()
                // Removes just these six session keys from the nomad_auth_cache preferences; other
                // entries in that file remain, and apply writes the change asynchronously.
                val cache = getSharedPreferences("nomad_auth_cache", MODE_PRIVATE)
                cache.edit()
                    .remove("current_uid")
                    .remove("current_role")
                    .remove("current_username")
                    .remove("current_first_name")
                    .remove("current_last_name")
                    .remove("current_email")
                    .apply()

                val intent = Intent(this, LoginActivity::class.java)
                // NEW_TASK with CLEAR_TASK drops every activity in the task, so Back from the
                // login screen can't return here; finish() ends this instance as well.
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                startActivity(intent)
                finish()
                null
            }
            else -> null
        }

        if (url != null) {
            webView.loadUrl(url)
        }
        // Runs for every item, including logout and unmatched ones, so the drawer never stays open
        // after a selection.
        drawerLayout.closeDrawers()
    }

    override fun onBackPressed() {
        // Back first steps through the WebView's own history; only when there is none does the
        // activity handle it.
        if (webView.canGoBack()) {
            webView.goBack()
        } else {
            super.onBackPressed()
        }
    }

    companion object {
        @JvmStatic
        fun escapeForJs(s: String): String {
            return s.replace("\\", "\\\\")
                .replace("'", "\\'")
                .replace("\n", " ")
                .replace("\r", " ")
        }
    }
}
