/*
 * Checks an email and password against the accounts that FirebaseAuth holds and reports the
 * outcome through a Task. On success it also sets the auth object's current user. Only the email
 * and password fields take part, so the other constructor arguments do not change the result.
 */
package authflow

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.firebase.auth.AuthResult
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser

/**
 * Email and password sign-in. The task fails with the service's refusal; on success the session is
 * the signed-in user and the result's user.
 */
class EmailSignInOperation(
    auth: FirebaseAuth,
    private val email: String,
    flag: Boolean,
    credential: Any?,
    private val password: String,
    tenantId: String?
) {
    fun execute(auth: FirebaseAuth, tenantId: String?, config: Any?): Task<AuthResult> {
        val source = TaskCompletionSource<AuthResult>()
        try {
            // The value from checkAccount becomes the user's uid. A refusal throws here, which
            // skips both the session change and the result.
            val user = FirebaseUser(auth.checkAccount(email, password), email)
            auth.currentUser = user
            source.setResult(AuthResult(user))
        } catch (e: Exception) {
            source.setException(e)
        }
        // The task is already complete when it is returned, so listeners added afterwards run
        // straight away on their executors.
        return source.task
    }
}
