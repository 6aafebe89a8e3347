/*
 * Robolectric tests of the deletion screen against the shared FirebaseAuth and FirebaseFirestore
 * singletons. setUp gives every test a signed-in user. Each test drives the screen through its
 * buttons and the confirmation dialog. The documents under account_deletion_requests are compared
 * before and after each action, because the store is shared and may already hold requests from
 * other tests.
 */
package com.torbezo.genetics

import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.widget.Button
import app.callbacks.DeleteConfirmClickListener
import com.google.firebase.Timestamp
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser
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

@RunWith(RobolectricTestRunner::class)
class AccountDeletionActivityTest {
    private val auth = FirebaseAuth.getInstance()

    @Before
    fun setUp() {
        // Setting currentUser directly gives the test a session without going through sign-in.
        auth.currentUser = FirebaseUser("u-del", "del@example.com")
    }

    private fun open() = Robolectric.buildActivity(AccountDeletionActivity::class.java).setup().get()

    /**
     * Keys are collection/id paths, so filtering on the prefix keeps only deletion requests.
     */
    private fun requests() = FirebaseFirestore.getInstance().documents.filterKeys { it.startsWith("account_deletion_requests/") }

    /**
     * Checks that delete opens the final confirmation and presses the given button. It then runs
     * idle so the write and its completion listener finish before the caller asserts.
     */
    private fun confirm(activity: AccountDeletionActivity, button: Int) {
        activity.findViewById<Button>(R.id.btnDelete).performClick()
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("Confirmación Final", shadowOf(dialog).title)
        dialog.getButton(button).performClick()
        idle()
    }

    @Test
    fun eliminarWritesTheRequestAndTheScreenSaysItWasSent() {
        val activity = open()
        val before = requests()
        // Pressing the negative button must leave the store unchanged.
        confirm(activity, DialogInterface.BUTTON_NEGATIVE)
        assertEquals(before, requests())

        confirm(activity, DialogInterface.BUTTON_POSITIVE)
        // Exactly one new request may appear; single() fails on none or on several.
        val (path, request) = (requests() - before.keys).entries.single()
        assertTrue(path.substringAfter('/').matches(Regex("[A-Za-z0-9]{20}")))
        // Every field except fecha is compared as one map, so an extra or a missing field fails
        // the test. fecha is checked separately only for its type because its time changes on
        // every run.
        assertEquals(
            mapOf("userId" to "u-del", "email" to "del@example.com", "estado" to "pendiente", "origen" to "Android", "app" to "Example Labs"),
            request - "fecha"
        )
        assertTrue(request["fecha"] is Timestamp)
        assertEquals(View.VISIBLE, activity.tvMessage.visibility)
        assertTrue(activity.tvMessage.text.startsWith("Solicitud de eliminación enviada"))
        // The completion listener must have turned loading off again.
        assertFalse(activity.isLoading)
    }

    @Test
    fun noSessionOrARequestInFlightWritesNothing() {
        val activity = open()
        val before = requests()
        // With loading on, the confirm listener is called directly, as the dialog would call it.
        // It must neither write nor show a message.
        activity.setLoading(true)
        DeleteConfirmClickListener(activity, 0).onClick(null, DialogInterface.BUTTON_POSITIVE)
        idle()
        assertEquals(before, requests())
        assertEquals(View.GONE, activity.tvMessage.visibility)

        activity.setLoading(false)
        // After sign-out the flow must stop at the session check, show its own message and leave
        // loading off.
        auth.signOut()
        confirm(activity, DialogInterface.BUTTON_POSITIVE)
        assertEquals(before, requests())
        assertEquals("No se encontró una sesión activa.", activity.tvMessage.text.toString())
        assertFalse(activity.isLoading)
    }

    @Test
    fun signOutClearsTheSessionAndBackCloses() {
        val activity = open()
        // A profile is cached first so the test can see sign-out empty the whole cache.
        cacheProfile(activity, "u-del", "vendor", "del", "Del", "Gado", "del@example.com")
        activity.findViewById<Button>(R.id.btnSignOut).performClick()
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(LoginActivity::class.java.name, intent.component!!.className)
        // Both flags must be present, so the login starts in a fresh task.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK, intent.flags)
        assertNull(auth.currentUser)
        assertTrue(cache(activity).all.isEmpty())

        val other = open()
        // A second screen checks that Back, action 0, finishes the activity.
        other.findViewById<Button>(R.id.btnBack).performClick()
        assertTrue(other.isFinishing)
    }
}
