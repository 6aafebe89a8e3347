/*
 * Opens the registration web page in whatever app handles view links, after the same connectivity
 * check that LoginActivity provides.
 */
package app.callbacks

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.Toast
import com.torbezo.genetics.LoginActivity

class RegisterClickListener(private val activity: LoginActivity) : View.OnClickListener {
    /**
     * Offline taps return without acting, as LoginClickListener's do. The registration page opens
     * outside the app.
     */
    override fun onClick(v: View?) {
        if (!LoginActivity.hasInternetConnection(activity)) return

        try {
            // If no installed app can handle the link, the catch shows a toast instead of letting
            // the tap crash the screen.
            activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://vendor-portal.example/register/")))
        } catch (e: ActivityNotFoundException) {
            Toast.makeText(activity, "No hay una aplicación para abrir el registro", Toast.LENGTH_SHORT).show()
        }
    }
}
