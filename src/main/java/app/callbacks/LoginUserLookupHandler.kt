/*
 * Runs after a successful sign-in: it reads the user's document from the users collection by uid
 * through a snapshot listener. It passes the result to LoginProfileCallback, or to
 * LoginFailureListener with code 1 on failure. The listener reports into snapshotSource, and that
 * source's task is what the success and failure listeners wait on.
 */
package app.callbacks

import android.widget.Button
import android.widget.Toast
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.android.gms.tasks.TaskExecutors
import com.google.firebase.auth.AuthResult
import com.torbezo.genetics.LoginActivity
import docquery.AsyncEventListener
import docquery.DocClient
import docquery.DocumentQuery
import docquery.ListenSettings
import docstore.DocumentEventListener
import docstore.ListenFunction
import docstore.SnapshotRegistration
import docstore.SnapshotTaskListener
import listeners.SuccessListener
import prefs.PreferenceHolder

class LoginUserLookupHandler(
    private val button: Button,
    private val activity: LoginActivity,
    private val store: PreferenceHolder
) : (AuthResult) -> Unit {
    override fun invoke(result: AuthResult) {
        val user = result.user
        // Without a user there is no uid to look up, so the button is re-enabled and the flow
        // stops.
        if (user == null) {
            button.isEnabled = true
            Toast.makeText(activity, "No se pudo obtener el usuario", Toast.LENGTH_SHORT).show()
            return
        }

        val docRef = activity.firestore.collection("users").document(user.uid)
        // One-shot read of the profile document through a snapshot listener
        val snapshotSource = TaskCompletionSource<Any?>()
        // The registration source is completed only after attach returns, so its task cannot
        // finish before the listener is in place.
        val registrationSource = TaskCompletionSource<SnapshotRegistration>()
        val options = ListenSettings()
        options.includeDocumentMetadataChanges = true
        options.includeQueryMetadataChanges = true
        options.waitForSyncWhenOnline = true
        val executor = TaskExecutors.MAIN_THREAD
        val listener = SnapshotTaskListener(snapshotSource, registrationSource)
        val eventListener = DocumentEventListener(docRef, listener)
        val asyncListener = AsyncEventListener(executor, eventListener)
        val query = DocumentQuery.atPath(docRef.key.path)
        val listen = ListenFunction(query, options, asyncListener)
        val clientProvider = docRef.firestore.clientProvider
        // Locking the client provider makes configuring it and attaching the listener a single
        // step for any other code that locks the same provider.
        val registration = synchronized(clientProvider) {
            clientProvider.ensureConfigured()
            listen.attach(clientProvider.client as DocClient)
        }
        registrationSource.setResult(registration)
        val task = snapshotSource.task
        val lookup = LoginProfileCallback(
            button,
            activity,
            user,
            store
        )
        task.addOnSuccessListener(SuccessListener(lookup, 5))
            .addOnFailureListener(
                LoginFailureListener(
                    button,
                    activity,
                    1
                )
            )
    }
}
