package app.callbacks

import android.os.Message
import android.webkit.WebChromeClient
import android.webkit.WebView
import com.torbezo.genetics.DoctorActivity
import com.torbezo.genetics.VendorActivity
import ui.ActivityHost

/**
 * Action 0 expects a DoctorActivity host, any other value a VendorActivity.
 */
class WindowCreationChromeClient(private val host: ActivityHost, private val action: Int) : WebChromeClient() {
    override fun onCreateWindow(
        view: WebView?,
        isDialog: Boolean,
        isUserGesture: Boolean,
        resultMsg: Message?
    ): Boolean {
        when (action) {
            0 -> {
                val main = host as DoctorActivity
                // The transport gets the existing WebView, so a page asking for a new window loads
                // into the main view. Returning true tells WebView a window was supplied.
                val transport = resultMsg?.obj as? WebView.WebViewTransport
                if (transport != null) {
                    transport.webView = main.webView
                }
                resultMsg?.sendToTarget()
                return true
            }
            else -> {
                val main = host as VendorActivity
                val transport = resultMsg?.obj as? WebView.WebViewTransport
                if (transport != null) {
                    transport.webView = main.webView
                }
                resultMsg?.sendToTarget()
                return true
            }
        }
    }
}
