package app.callbacks

import android.os.Message
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.appcompat.app.AppCompatActivity
import com.torbezo.genetics.DoctorActivity
import com.torbezo.genetics.VendorActivity

/**
 * Action 0 expects a DoctorActivity host, any other value a VendorActivity.
 */
class WindowCreationChromeClient(private val host: AppCompatActivity, private val action: Int) : WebChromeClient() {
    override fun onCreateWindow(
        view: WebView?,
        isDialog: Boolean,
        isUserGesture: Boolean,
        resultMsg: Message?
    ): Boolean {
        when (action) {
            0 -> {
                val main = host as DoctorActivity
                // The transport gets a new WebView whose first page is loaded into the main view, so
                // a page asking for a new window loads there. Returning true tells WebView a window
                // was supplied.
                val transport = resultMsg?.obj as? WebView.WebViewTransport
                if (transport != null) {
                    transport.webView = popupInto(main.webView)
                }
                resultMsg?.sendToTarget()
                return true
            }
            else -> {
                val main = host as VendorActivity
                val transport = resultMsg?.obj as? WebView.WebViewTransport
                if (transport != null) {
                    transport.webView = popupInto(main.webView)
                }
                resultMsg?.sendToTarget()
                return true
            }
        }
    }

    /** WebView can't take its own view as a popup: this one hands its first page to [main]. */
    private fun popupInto(main: WebView): WebView {
        val popup = WebView(main.context)
        popup.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                main.loadUrl(request.url.toString())
                return true
            }
        }
        return popup
    }
}
