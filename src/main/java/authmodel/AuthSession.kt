package authmodel

import com.google.firebase.auth.FirebaseUser

/**
 * The signed-in user, as FirebaseAuth.currentUser holds it.
 */
class AuthSession(val info: Info) : FirebaseUser() {
    class Info(val uid: String, val email: String?)
}
