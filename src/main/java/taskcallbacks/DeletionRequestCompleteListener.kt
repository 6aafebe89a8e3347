/*
 * Runs when the deletion request's write task ends, whether it worked or not. It turns loading off
 * before showing either message, so after a failure the delete button is usable again.
 */
package taskcallbacks

import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.firestore.DocumentReference
import com.torbezo.genetics.AccountDeletionActivity

/**
 * Ends the loading and shows the deletion request's outcome.
 */
class DeletionRequestCompleteListener(action: Int, user: FirebaseUser, private val activity: AccountDeletionActivity) :
    OnCompleteListener<DocumentReference> {
    override fun onComplete(task: Task<DocumentReference>) {
        activity.setLoading(false)
        if (task.isSuccessful) {
            activity.showMessage("Solicitud de eliminación enviada. Te avisaremos cuando se complete.", true)
        } else {
            // A failure that carries no exception ends this text with the word null.
            activity.showMessage("No se pudo enviar la solicitud: " + task.exception?.message, false)
        }
    }
}
