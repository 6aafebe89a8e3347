package authflow

import authmodel.AuthSession
import authmodel.CreateUserResult
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.firebase.auth.FirebaseAuth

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
    fun execute(auth: FirebaseAuth, tenantId: String?, config: Any?): Task<CreateUserResult> {
        val source = TaskCompletionSource<CreateUserResult>()
        try {
            val session = AuthSession(AuthSession.Info(auth.checkAccount(email, password), email))
            auth.currentUser = session
            source.setResult(CreateUserResult(session))
        } catch (e: Exception) {
            source.setException(e)
        }
        return source.task
    }
}
