/*
 * Validates the login form and starts an email and password sign-in, passing a success to
 * LoginUserLookupHandler and a failure to LoginFailureListener with code 0.
 */
package app.callbacks

import android.util.Patterns
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.Toast
import authflow.EmailSignInOperation
import com.google.android.gms.common.internal.Preconditions
import com.torbezo.genetics.LoginActivity
import listeners.SuccessListener
import prefs.PreferenceHolder

class LoginClickListener(
    private val emailField: EditText,
    private val passwordField: EditText,
    private val activity: LoginActivity,
    private val loginButton: Button,
    private val store: PreferenceHolder
) : View.OnClickListener {
    override fun onClick(v: View?) {
        // Without a connection the tap returns here, leaving the button enabled.
        if (!LoginActivity.hasInternetConnection(activity)) return

        // The email is trimmed and lowercased and the password is trimmed, so surrounding spaces
        // never reach sign-in.
        val email = emailField.text.toString().trim().lowercase()
        val pass = passwordField.text.toString().trim()

        if (email.isEmpty() || pass.isEmpty()) {
            Toast.makeText(activity, "Ingresa correo y contraseña", Toast.LENGTH_SHORT).show()
            return
        }
        if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            Toast.makeText(activity, "Ingresa un correo válido", Toast.LENGTH_SHORT).show()
            return
        }

        // The button stays disabled until a later callback, such as LoginFailureListener,
        // re-enables it, which blocks repeated submissions.
        loginButton.isEnabled = false
        val auth = activity.auth
        // These checks cannot fail here, because empty values already returned above.
        Preconditions.checkNotEmpty(email)
        Preconditions.checkNotEmpty(pass)
        val tenantId = auth.tenantId
        // Email/password sign-in
        val task = EmailSignInOperation(auth, email, false, null, pass, tenantId)
            .execute(auth, tenantId, auth.signInConfig)
        val lookup = LoginUserLookupHandler(
            loginButton,
            activity,
            store
        )
        task.addOnSuccessListener(SuccessListener(lookup, 4))
            .addOnFailureListener(LoginFailureListener(loginButton, activity, 0))
    }
}
