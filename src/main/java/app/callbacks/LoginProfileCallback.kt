/*
 * Routes sign-in to a portal by the role field of the profile document that arrives here as an
 * untyped result. Every failure path turns the login button back on and shows a toast, and leaves
 * the cache and the current screen as they were. Only a doctor or vendor role goes on to cache a
 * UserProfile through PreferenceHolder and then replace the login screen with that role's
 * activity.
 */
package app.callbacks

import android.content.Intent
import android.widget.Button
import android.widget.Toast
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.firestore.DocumentSnapshot
import com.torbezo.genetics.DoctorActivity
import com.torbezo.genetics.LoginActivity
import com.torbezo.genetics.VendorActivity
import prefs.PreferenceHolder

/**
 * Acts on the users/{uid} document read after sign-in: caches the profile and opens the screen of the
 * role. Without a document, or with another role, the button is enabled again for a retry.
 */
class LoginProfileCallback(
    private val button: Button,
    private val activity: LoginActivity,
    private val user: FirebaseUser,
    private val store: PreferenceHolder
) : (Any?) -> Unit {
    override fun invoke(result: Any?) {
        // A null result takes the same path as a missing document. Any value that is not a
        // DocumentSnapshot throws a ClassCastException here.
        val doc = result as DocumentSnapshot?
        if (doc == null || !doc.exists()) {
            button.isEnabled = true
            Toast.makeText(activity, "No se encontró tu perfil", Toast.LENGTH_LONG).show()
            return
        }
        // A missing role becomes the empty string and falls to the else branch, so the toast then
        // reads "Rol no reconocido: " with nothing after it.
        val role = doc.getString("role") ?: ""
        val screen = when (role) {
            "doctor" -> DoctorActivity::class.java
            "vendor" -> VendorActivity::class.java
            else -> {
                button.isEnabled = true
                Toast.makeText(activity, "Rol no reconocido: $role", Toast.LENGTH_LONG).show()
                return
            }
        }
        // The profile is saved before the portal starts because the portal reads these keys once
        // its page loads. The document's email wins over the signed-in user's, and any other
        // missing field is saved as empty text.
        store.save(
            UserProfile(
                user.uid,
                role,
                doc.getString("username") ?: "",
                doc.getString("first_name") ?: "",
                doc.getString("last_name") ?: "",
                doc.getString("email") ?: user.email ?: ""
            )
        )
        activity.startActivity(Intent(activity, screen))
        // Finishing takes the login screen off the back stack, so Back from the portal does not
        // return to it.
        activity.finish()
    }
}
