/*
 * Turns a listen into a single read. The first snapshot or error completes snapshotSource, which
 * callers can wait on like any other Task.
 */
package docstore

import com.google.android.gms.tasks.TaskCompletionSource
import com.google.firebase.firestore.DocumentSnapshot

/**
 * Completes the task with the first snapshot, or its error, and removes the registration after it.
 */
class SnapshotTaskListener(
    private val snapshotSource: TaskCompletionSource<Any?>,
    private val registrationSource: TaskCompletionSource<SnapshotRegistration>
) : (DocumentSnapshot?, Exception?) -> Unit {
    override fun invoke(snapshot: DocumentSnapshot?, error: Exception?) {
        // registrationSource must already hold its result, because task.result throws otherwise.
        // Removing first mutes any later event, so snapshotSource is completed only once.
        registrationSource.task.result.remove()
        if (error != null) {
            snapshotSource.setException(error)
        } else {
            snapshotSource.setResult(snapshot)
        }
    }
}
