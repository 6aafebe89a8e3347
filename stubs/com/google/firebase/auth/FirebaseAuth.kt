// Stand-in for Firebase Auth, a sign-in service that is not rebuilt here: it holds accounts (email,
// password, uid), those of stubs/firebase-seed.txt from its first use, and checks a sign-in against them.
package com.google.firebase.auth

import com.google.firebase.seedLines

/** A signed-in user. */
class FirebaseUser(val uid: String, val email: String?)

/** What a sign-in gives: the user that it signed in. */
class AuthResult(val user: FirebaseUser?)

class FirebaseAuth private constructor() {

    private val accounts = HashMap<String, Pair<String, String>>()

    /** The signed-in user: set by the sign-in operation, cleared by signOut(). */
    var currentUser: FirebaseUser? = null

    /** No tenant and no sign-in settings here. */
    val tenantId: String? = null
    val signInConfig: Any? = null

    fun addAccount(email: String, password: String, uid: String) {
        accounts[email] = password to uid
    }

    /** The uid of the account; a wrong password or an unknown email throws. */
    fun checkAccount(email: String, password: String): String {
        val (expected, uid) = accounts[email] ?: throw Exception("no hay ninguna cuenta con ese correo")
        if (expected != password) throw Exception("la contraseña no es correcta")
        return uid
    }

    fun signOut() {
        // Only clears the field, unlike Firebase, whose signOut also notifies any registered
        // auth-state listeners.
        currentUser = null
    }

    companion object {
        private val shared by lazy {
            FirebaseAuth().apply { seedLines("account").forEach { addAccount(it[1], it[2], it[3]) } }
        }

        @JvmStatic
        fun getInstance() = shared
    }
}
