/*
 * Carries one ready-made JavaScript string to the vendor portal's WebView.
 */
package app.callbacks

import com.torbezo.genetics.VendorActivity

/**
 * As EvaluateJsRunnable for the doctor: runs on the UI thread and evaluates the script in the
 * vendor's WebView, whatever the action.
 */
class VendorScriptRunner(private val activity: VendorActivity, private val js: String, action: Int) : Runnable {
    override fun run() {
        // The null callback discards any value the script returns.
        activity.webView.evaluateJavascript(js, null)
    }
}
