/*
 * Restores the login button after a failed task and shows the error message. Code 0 reports a
 * failed sign-in and any other code a failed profile read, matching how LoginClickListener and
 * LoginUserLookupHandler create it.
 */
package app.callbacks

import android.widget.Button
import android.widget.Toast
import com.google.android.gms.tasks.OnFailureListener
import com.torbezo.genetics.LoginActivity

class LoginFailureListener(private val button: Button, private val activity: LoginActivity, private val action: Int) :
    OnFailureListener {
    override fun onFailure(e: Exception) {
        when (action) {
            0 -> {
                button.isEnabled = true
                Toast.makeText(activity, "No se pudo iniciar sesión: " + e.message, Toast.LENGTH_LONG)
                    .show()
            }
            else -> {
                button.isEnabled = true
                Toast.makeText(activity, "No se pudo leer tu perfil: " + e.message, Toast.LENGTH_LONG)
                    .show()
            }
        }
    }
}
