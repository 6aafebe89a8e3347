/*
 * Reacts to the accept button of a dialog, choosing its work by action code and casting the host
 * to the activity that code expects. Code 0 files an account deletion request. It blocks double
 * submission through the activity's loading flag and builds the request from the signed-in user,
 * falling back to the cached session profile. It writes the request to Firestore under a random
 * id, then passes the result through DocumentReferenceMapper and DeletionRequestCompleteListener
 * on the main thread. Code 1 closes a DoctorActivity host and any other code closes a
 * VendorActivity host.
 */
package app.callbacks

import android.content.Context
import android.content.DialogInterface
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import com.google.android.gms.tasks.TaskExecutors
import com.google.firebase.Timestamp
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.torbezo.genetics.AccountDeletionActivity
import com.torbezo.genetics.DoctorActivity
import com.torbezo.genetics.VendorActivity
import taskcallbacks.DeletionRequestCompleteListener
import taskcallbacks.DocumentReferenceMapper
import util.SecureRandomHolder
import java.util.Date

class DeleteConfirmClickListener(private val host: AppCompatActivity, private val action: Int) :
    DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
        when (action) {
            0 -> {
                val activity = host as AccountDeletionActivity
                // While a request is in flight isLoading stays true, so repeated taps do nothing
                // until the activity clears it.
                if (!activity.isLoading) {
                    activity.setLoading(true)
                    activity.tvMessage.visibility = View.GONE
                    val user = FirebaseAuth.getInstance().currentUser
                    if (user == null) {
                        // Loading is cleared here because no request is sent, so the screen
                        // becomes usable again.
                        activity.setLoading(false)
                        activity.showMessage("No se encontró una sesión activa.", false)
                    } else {
                        val prefs = activity.getSharedPreferences("nomad_auth_cache", Context.MODE_PRIVATE)
                        val uid = prefs.getString("current_uid", null)
                        // A profile is built only when a uid is cached; its other fields fall back
                        // to empty strings and are never null.
                        val cachedProfile = if (uid != null) {
                            UserProfile(
                                uid,
                                prefs.getString("current_role", "") ?: "",
                                prefs.getString("current_username", "") ?: "",
                                prefs.getString("current_first_name", "") ?: "",
                                prefs.getString("current_last_name", "") ?: "",
                                prefs.getString("current_email", "") ?: ""
                            )
                        } else null

                        val request = hashMapOf(
                            "userId" to user.uid,
                            "email" to (user.email ?: cachedProfile?.email ?: "N/A"),
                            "fecha" to Timestamp(Date()),
                            "estado" to "pendiente",
                            "origen" to "Android",
                            "app" to "Example Labs"
                        )

                        val requests = FirebaseFirestore.getInstance().collection("account_deletion_requests")
                        // Random 20-character document id
                        val id = StringBuilder()
                        // nextInt(62) returns 0 to 61, which matches the alphabet's length, so
                        // every index is valid.
                        for (i in 0 until 20) {
                            id.append(
                                "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789"[SecureRandomHolder.random.nextInt(
                                    62
                                )]
                            )
                        }
                        val docRef = requests.document(id.toString())
                        // The completion listener is attached to the continuation task, so it runs
                        // only after the mapper has run on the main thread.
                        docRef.set(request)
                            .continueWith(TaskExecutors.MAIN_THREAD, DocumentReferenceMapper(docRef, 1))
                            .addOnCompleteListener(
                                DeletionRequestCompleteListener(
                                    7,
                                    user,
                                    activity
                                )
                            )
                    }
                }
            }
            1 -> {
                val activity = host as DoctorActivity
                activity.finish()
            }
            else -> {
                val activity = host as VendorActivity
                activity.finish()
            }
        }
    }
}
