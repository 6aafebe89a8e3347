/*
 * Shows the sign-in screen and gates its two buttons on network state. In onCreate and again in
 * each onResume it asks ConnectivityManager for the active network and whether that network
 * reports the internet capability. It then enables or disables both buttons to match and raises a
 * no-network alert when the answer is no. Sign-in is handed to LoginClickListener along with both
 * inputs, the button and a PreferenceHolder, and registration to RegisterClickListener. Every
 * alert goes through showNoInternetDialog, which keeps one dialog reference so repeated checks
 * don't stack alerts.
 */
package com.torbezo.genetics

import android.app.AlertDialog
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import androidx.appcompat.app.AppCompatActivity
import app.callbacks.LoginClickListener
import app.callbacks.RegisterClickListener
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import dialog.AlertDialogBuilder
import prefs.PreferenceHolder

class LoginActivity : AppCompatActivity() {

    /**
     * Assigned in onCreate before any listener is attached; reading either one earlier throws
     * UninitializedPropertyAccessException.
     */
    lateinit var auth: FirebaseAuth
    lateinit var firestore: FirebaseFirestore

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)

        auth = FirebaseAuth.getInstance()
        firestore = FirebaseFirestore.getInstance()

        val emailInput = findViewById<EditText>(R.id.emailInput)
        val passwordInput = findViewById<EditText>(R.id.passwordInput)
        val loginButton = findViewById<Button>(R.id.loginButton)
        val registerButton = findViewById<Button>(R.id.registerButtonView)

        val sessionCache = PreferenceHolder(this)

        // ==========================================================
        // CONTROL DE SEGURIDAD POR INTERNET Y CONFIGURACIÓN VISUAL
        // ==========================================================
        fun actualizarEstadoInternet() {
            val connectivityManager = getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
            // A missing service and a null active network both fall through to false; a network
            // counts only if its capabilities exist and include NET_CAPABILITY_INTERNET, so a
            // connected network lacking that capability also yields false.
            val tieneInternet = connectivityManager?.activeNetwork?.let { network ->
                val networkCapabilities = connectivityManager.getNetworkCapabilities(network)
                networkCapabilities?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) == true
            } ?: false
            // Both buttons follow the same flag, so with no network neither sign-in nor
            // registration can be clicked.
            loginButton.isEnabled = tieneInternet
            registerButton.isEnabled = tieneInternet
            
            // Dispara la alerta automáticamente si no hay red de cualquier origen
            if (!tieneInternet) {
                showNoInternetDialog()
            }
        }

        // Ejecutar chequeo inicial
        actualizarEstadoInternet()

        // Attaching listeners leaves isEnabled untouched, so buttons disabled by the check above
        // stay disabled until a later onResume finds a network.
        loginButton.setOnClickListener(LoginClickListener(emailInput, passwordInput, this, loginButton, sessionCache))
        registerButton.setOnClickListener(RegisterClickListener(this))
    }

    // Al volver a la pantalla, verifica de inmediato la red
    override fun onResume() {
        super.onResume()
        // The views are looked up again because the ones found in onCreate were locals; repeating
        // the same test means returning to the screen with a network re-enables both buttons.
        val loginButton = findViewById<Button>(R.id.loginButton)
        val registerButton = findViewById<Button>(R.id.registerButtonView)
        
        val connectivityManager = getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
        val tieneInternet = connectivityManager?.activeNetwork?.let { network ->
            val networkCapabilities = connectivityManager.getNetworkCapabilities(network)
            networkCapabilities?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) == true
        } ?: false
        loginButton.isEnabled = tieneInternet
        registerButton.isEnabled = tieneInternet
        
        if (!tieneInternet) {
            showNoInternetDialog()
        }
    }

    companion object {
        // Devuelve si hay internet; si no lo hay, muestra la alerta
        fun hasInternetConnection(context: LoginActivity): Boolean {
            val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
            
            val isNetworkAvailable = connectivityManager?.activeNetwork?.let { network ->
                val networkCapabilities = connectivityManager.getNetworkCapabilities(network)
                networkCapabilities?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) == true
            } ?: false

            if (!isNetworkAvailable) {
                context.showNoInternetDialog()
                return false
            }
            return true
        }
    }

    /**
     * Holds the last dialog built so the next call can see whether it is still on screen; once
     * dismissed, isShowing is false and a fresh dialog is built.
     */
    private var noInternetDialog: AlertDialog? = null

    fun showNoInternetDialog() {
        // One at a time: onCreate's check and the first onResume's both find no network.
        if (noInternetDialog?.isShowing == true) return
        // Title, message and button are set on the builder's params, which create() reads, so they
        // must be assigned before create() is called.
        val builder = AlertDialogBuilder(this)
        val params = builder.params
        params.title = "Sin internet"
        params.message = "No puedes entrar sin conexión. Conéctate a internet para continuar."
        
        // Botón único, sin acción adicional
        params.positiveButtonText = "OK"
        params.positiveButtonListener = null
        noInternetDialog = builder.create()
        noInternetDialog?.show()
    }
}
