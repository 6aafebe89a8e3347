/*
 * Handles download requests from a host's WebView, with action code 0 for a DoctorActivity host
 * and any other code for a VendorActivity host; both branches do the same work. A blob: URL exists
 * only inside the page, so it becomes a script that the page itself runs. The script fetches the
 * blob and reads it as a data URL. It hands the Base64 payload and file name to
 * Android.savePdfBase64 when the page exposes it, or opens the blob in a new window otherwise. Any
 * other URL is queued with the system DownloadManager and reported with a toast.
 */
package app.callbacks

import android.app.DownloadManager
import android.content.Context
import android.net.Uri
import android.webkit.DownloadListener
import android.webkit.URLUtil
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.torbezo.genetics.DoctorActivity
import com.torbezo.genetics.VendorActivity

class DownloadStartListener(private val host: AppCompatActivity, private val action: Int) :
    DownloadListener {
    override fun onDownloadStart(
        url: String?,
        userAgent: String?,
        contentDisposition: String?,
        mimeType: String?,
        contentLength: Long
    ) {
        when (action) {
            0 -> {
                val activity = host as DoctorActivity
                // guessFileName derives a name from the Content-Disposition header, the URL and
                // the MIME type; the same name serves as the script's file name or as the download
                // title.
                val filename = URLUtil.guessFileName(url, contentDisposition, mimeType)
                // The host must pass a non-null url, since !! throws otherwise.
                if (url!!.startsWith("blob:")) {
                    // Both values go inside single-quoted JS literals, so backslashes are doubled
                    // first and quotes escaped second; in the other order, the backslash added
                    // before a quote would itself be doubled. Example: a'b becomes a\'b, and a\b
                    // becomes a\\b.
                    val safeUrl = url.replace("\\", "\\\\").replace("'", "\\'")
                    val safeName = filename!!.replace("\\", "\\\\").replace("'", "\\'")
                    // In the script, split(',')[1] takes the part after the data URL header, so
                    // data:application/pdf;base64,XYZ yields XYZ; an empty reader result gives an
                    // empty string.
                    val js = """
                            (function(){
                              try {
                                const blobUrl = '$safeUrl';
                                const filename = '$safeName';
                                fetch(blobUrl).then(r => r.blob()).then(blob => {
                                  const reader = new FileReader();
                                  reader.onloadend = function(){
                                    const dataUrl = reader.result || '';
                                    const base64 = String(dataUrl).split(',')[1] || '';
                                    if (window.Android && Android.savePdfBase64) {
                                      Android.savePdfBase64(base64, filename);
                                    } else {
                                      // fallback
                                      window.open(blobUrl, '_blank');
                                    }
                                  };
                                  reader.readAsDataURL(blob);
                                });
                              } catch(e) { console.error(e); }
                            })();
                        """.trimIndent()
                    // runOnUiThread makes sure evaluateJavascript is called on the UI thread, as
                    // WebView requires.
                    activity.runOnUiThread(EvaluateJsRunnable(activity, js, 0))
                } else {
                    try {
                        val req = DownloadManager.Request(Uri.parse(url)).apply {
                            setMimeType(mimeType)
                            // Forwarding the WebView's user agent makes the download request
                            // identify itself like the page that started it.
                            addRequestHeader("User-Agent", userAgent)
                            setTitle(filename)
                            setDescription("Descargando archivo…")
                            // The notification stays visible while downloading and after
                            // completion.
                            setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                            setAllowedOverMetered(true);
                            setAllowedOverRoaming(true)
                        }
                        (activity.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager).enqueue(
                            req
                        )
                        Toast.makeText(activity, "Descargando: " + filename, Toast.LENGTH_SHORT)
                            .show()
                    } catch (e: Exception) {
                        // Failures from parsing the URL, building the request or enqueueing it end
                        // here and are shown with their message instead of escaping the callback.
                        Toast.makeText(
                            activity,
                            "No se pudo descargar: " + e.message,
                            Toast.LENGTH_LONG
                        ).show()
                    }
                }
            }
            else -> {
                // Same steps as the code 0 branch, with the host cast to VendorActivity.
                val activity = host as VendorActivity
                val filename = URLUtil.guessFileName(url, contentDisposition, mimeType)
                if (url!!.startsWith("blob:")) {
                    val safeUrl = url.replace("\\", "\\\\").replace("'", "\\'")
                    val safeName = filename!!.replace("\\", "\\\\").replace("'", "\\'")
                    val js = """
                            (function(){
                              try {
                                const blobUrl = '$safeUrl';
                                const filename = '$safeName';
                                fetch(blobUrl).then(r => r.blob()).then(blob => {
                                  const reader = new FileReader();
                                  reader.onloadend = function(){
                                    const dataUrl = reader.result || '';
                                    const base64 = String(dataUrl).split(',')[1] || '';
                                    if (window.Android && Android.savePdfBase64) {
                                      Android.savePdfBase64(base64, filename);
                                    } else {
                                      window.open(blobUrl, '_blank');
                                    }
                                  };
                                  reader.readAsDataURL(blob);
                                });
                              } catch(e) { console.error(e); }
                            })();
                        """.trimIndent()
                    // VendorScriptRunner is posted with runOnUiThread, so it runs on the UI thread
                    // like EvaluateJsRunnable above.
                    activity.runOnUiThread(VendorScriptRunner(activity, js, 0))
                } else {
                    try {
                        val req = DownloadManager.Request(Uri.parse(url)).apply {
                            setMimeType(mimeType)
                            addRequestHeader("User-Agent", userAgent)
                            setTitle(filename)
                            setDescription("Descargando archivo…")
                            setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                            setAllowedOverMetered(true);
                            setAllowedOverRoaming(true)
                        }
                        (activity.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager).enqueue(
                            req
                        )
                        Toast.makeText(activity, "Descargando: " + filename, Toast.LENGTH_SHORT)
                            .show()
                    } catch (e: Exception) {
                        Toast.makeText(
                            activity,
                            "No se pudo descargar: " + e.message,
                            Toast.LENGTH_LONG
                        ).show()
                    }
                }
            }
        }
    }
}
