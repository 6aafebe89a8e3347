/*
 * Takes a PDF from page script as Base64 text and writes it into the app's own downloads folder,
 * then reports the result in a toast. Every failure on the way ends in the same failure message:
 * bad Base64, an empty decode or a write error.
 */
package app.callbacks

import android.os.Environment
import android.util.Base64
import android.webkit.JavascriptInterface
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import java.io.File

/**
 * The "Android" object of the portal pages. Its calls come on the WebView's own thread, so the toast
 * is posted to the UI thread.
 */
class PdfSaveBridge(private val activity: AppCompatActivity) {
    @JavascriptInterface
    fun savePdfBase64(base64: String, filename: String) {
        val message = try {
            val bytes = Base64.decode(base64, Base64.DEFAULT)
            // An empty decode counts as a failure, so a blank string never leaves a zero-byte
            // file.
            require(bytes.isNotEmpty())
            val file = File(activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), filename)
            // An existing file with the same name is overwritten.
            file.writeBytes(bytes)
            "Archivo guardado en Descargas: $filename"
        } catch (e: Exception) {
            "No se pudo guardar el archivo"
        }
        activity.runOnUiThread { Toast.makeText(activity, message, Toast.LENGTH_LONG).show() }
    }
}
