/*
 * Handles taps on the account deletion screen, picked by the action code given at construction.
 * Codes 0 and 1 close the screen; code 2 asks for a final confirmation whose accept button passes
 * control to DeleteConfirmClickListener with code 0; any other code signs out, clears the cached
 * session keys and restarts at the login screen.
 */
package app.callbacks

import android.content.Context
import android.content.Intent
import android.view.View
import com.google.firebase.auth.FirebaseAuth
import com.torbezo.genetics.AccountDeletionActivity
import com.torbezo.genetics.LoginActivity
import dialog.AlertDialogBuilder

class AccountDeletionClickListener(private val activity: AccountDeletionActivity, private val action: Int) :
    View.OnClickListener {
    override fun onClick(v: View?) {
        when (action) {
            0 -> {
                activity.finish()
            }
            1 -> {
                activity.finish()
            }
            2 -> {
                val dialog = AlertDialogBuilder(activity).apply {
                    params.title = "Confirmación Final"
                    params.message =
                        "¿Realmente deseas proceder con la eliminación? Esta acción es irreversible."
                    params.positiveButtonText = "Eliminar"
                    params.positiveButtonListener =
                        DeleteConfirmClickListener(activity, 0)
                    params.negativeButtonText = "Cancelar"
                    // A null listener means Cancel only dismisses the dialog.
                    params.negativeButtonListener = null
                }.create()
                dialog.show()
            }
            else -> {
                val auth = FirebaseAuth.getInstance()
                auth.signOut()
                // These are the keys DeleteConfirmClickListener reads back as a cached profile, so
                // none of them survive sign-out.
                activity.getSharedPreferences("nomad_auth_cache", Context.MODE_PRIVATE).edit()
                    .remove("current_uid")
                    .remove("current_role")
                    .remove("current_username")
                    .remove("current_first_name")
                    .remove("current_last_name")
                    .remove("current_email")
                    .apply()
                val intent = Intent(activity, LoginActivity::class.java)
                // CLEAR_TASK with NEW_TASK drops the old back stack, so Back from the login screen
                // cannot reach this screen.
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                activity.startActivity(intent)
                activity.finish()
            }
        }
    }
}
