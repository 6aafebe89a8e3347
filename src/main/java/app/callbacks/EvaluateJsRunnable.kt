/*
 * Runs a script in a DoctorActivity's WebView; both action branches call evaluateJavascript with
 * no callback, so the script's result is discarded.
 */
package app.callbacks

import com.torbezo.genetics.DoctorActivity

class EvaluateJsRunnable(private val activity: DoctorActivity, private val js: String, private val action: Int) :
    Runnable {
    override fun run() {
        when (action) {
            0 -> {
                activity.webView.evaluateJavascript(js, null)
            }
            else -> {
                activity.webView.evaluateJavascript(js, null)
            }
        }
    }
}
