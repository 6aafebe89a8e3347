/*
 * Robolectric tests of the login flow from typed fields to the screen that opens. setUp forces a
 * connection and signs out, so every test starts online with no session. Each test registers its
 * accounts and optional users documents through account, signs in through a freshly built screen
 * and checks the resulting toast, started activity, session and cache. The last two tests cover
 * the offline dialog and the register button.
 */
package com.torbezo.genetics

import android.content.Intent
import android.widget.Button
import android.widget.EditText
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class LoginActivityTest {
    private val auth = FirebaseAuth.getInstance()

    @Before
    fun setUp() {
        setInternet(true)
        auth.signOut()
    }

    /**
     * Registers the account with a fixed password. A null profile leaves users/{uid} absent, which
     * takes the missing-profile path.
     */
    private fun account(email: String, uid: String, profile: Map<String, String>?) {
        auth.addAccount(email, "secreto1", uid)
        if (profile != null) FirebaseFirestore.getInstance().collection("users").document(uid).set(profile)
    }

    /**
     * Builds a new login screen on every call, fills both fields and taps login. idle then lets
     * the sign-in task and the profile read finish before the caller asserts.
     */
    private fun signIn(email: String, password: String): LoginActivity {
        val activity = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        activity.findViewById<EditText>(R.id.emailInput).setText(email)
        activity.findViewById<EditText>(R.id.passwordInput).setText(password)
        activity.findViewById<Button>(R.id.loginButton).performClick()
        idle()
        return activity
    }

    private fun loginEnabled(activity: LoginActivity) = activity.findViewById<Button>(R.id.loginButton).isEnabled

    @Test
    fun signInCachesTheProfileAndOpensTheVendorPortal() {
        account("ana@example.com", "u-ana", mapOf("role" to "vendor", "username" to "ana", "first_name" to "Ana", "last_name" to "Ruiz"))
        // Spaces around the email and capitals inside it must still match the registered account.
        val activity = signIn(" Ana@Example.com ", "secreto1")

        assertEquals(VendorActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        // The login screen must be finishing once the portal starts.
        assertTrue(activity.isFinishing)
        assertEquals("u-ana", auth.currentUser?.uid)
        // The document has no email: the signed-in one is cached.
        assertEquals(listOf("u-ana", "vendor", "ana", "Ana", "Ruiz", "ana@example.com"), cacheKeys.map { cache(activity).getString(it, null) })
    }

    @Test
    fun theRoleChoosesTheScreenAndAMissingProfileOrRoleKeepsTheLogin() {
        account("admin@example.com", "u-admin", mapOf("role" to "admin"))
        account("nadie@example.com", "u-nadie", null)
        // Both failing cases share the same checks: their own toast, no started screen, the button
        // on again and nothing cached.
        for ((email, toast) in listOf("admin@example.com" to "Rol no reconocido: admin", "nadie@example.com" to "No se encontró tu perfil")) {
            val activity = signIn(email, "secreto1")
            assertEquals(toast, ShadowToast.getTextOfLatestToast())
            assertNull(shadowOf(activity).nextStartedActivity)
            assertTrue(loginEnabled(activity))
            assertNull(cache(activity).getString("current_uid", null))
        }

        // A doctor role must open DoctorActivity instead.
        account("doc@example.com", "u-doc", mapOf("role" to "doctor"))
        assertEquals(DoctorActivity::class.java.name, shadowOf(signIn("doc@example.com", "secreto1")).nextStartedActivity.component!!.className)
    }

    @Test
    fun emptyFieldsAndBadEmailsAreRefusedBeforeSignIn() {
        account("ana@example.com", "u-ana", null)
        // A password made only of spaces counts as empty.
        signIn("ana@example.com", "  ")
        assertEquals("Ingresa correo y contraseña", ShadowToast.getTextOfLatestToast())
        // An email without an @ must be refused before sign-in, so no session exists afterwards.
        signIn("ana.example.com", "secreto1")
        assertEquals("Ingresa un correo válido", ShadowToast.getTextOfLatestToast())
        assertNull(auth.currentUser)
    }

    @Test
    fun aRefusedSignInIsReportedAndTheButtonEnabledAgain() {
        account("ana@example.com", "u-ana", mapOf("role" to "vendor"))
        val activity = signIn("ana@example.com", "otra")

        // The service's refusal message follows the toast's fixed prefix.
        assertEquals("No se pudo iniciar sesión: la contraseña no es correcta", ShadowToast.getTextOfLatestToast())
        assertTrue(loginEnabled(activity))
        assertNull(auth.currentUser)
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun withoutInternetBothButtonsAreOffAndTheDialogShowsUntilAResumeFindsOne() {
        // The connection is turned off before the screen is built, so its first check finds none.
        setInternet(false)
        val controller = Robolectric.buildActivity(LoginActivity::class.java).setup()
        val activity = controller.get()
        val register = activity.findViewById<Button>(R.id.registerButtonView)

        assertEquals("Sin internet", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).title)
        assertFalse(loginEnabled(activity) || register.isEnabled)

        setInternet(true)
        // Pause and resume run the connection check again, which turns both buttons back on.
        controller.pause().resume()
        assertTrue(loginEnabled(activity) && register.isEnabled)
    }

    @Test
    fun registerOpensThePageOutsideTheAppOnlyWhenOnline() {
        val activity = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        val register = activity.findViewById<Button>(R.id.registerButtonView)
        // Online, the tap must start a view intent for the registration page.
        register.performClick()
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("https://vendor-portal.example/register/", intent.dataString)

        // Offline, the tap must start nothing while a dialog is showing.
        setInternet(false)
        register.performClick()
        assertNull(shadowOf(activity).nextStartedActivity)
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing)
    }
}
