/*
 * Used as a continuation after a write that produces no value, so the chain ends in the written
 * document's reference instead.
 */
package taskcallbacks

import com.google.android.gms.tasks.Continuation
import com.google.android.gms.tasks.Task
import com.google.firebase.firestore.DocumentReference

/**
 * Passes on the write's failure; after a write that worked, gives docRef.
 */
class DocumentReferenceMapper(private val docRef: DocumentReference, action: Int) :
    Continuation<Void, DocumentReference> {
    override fun then(task: Task<Void>): DocumentReference {
        // Rethrowing makes the continued task fail with the write's own exception and message.
        task.exception?.let { throw it }
        return docRef
    }
}
