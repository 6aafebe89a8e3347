/*
 * Sits between the raw field map a listen delivers and the snapshot callback, so the snapshot
 * callback only ever receives snapshots.
 */
package docstore

import com.google.firebase.firestore.DocumentReference
import com.google.firebase.firestore.DocumentSnapshot

/**
 * Turns the fields read for docRef into its snapshot.
 */
class DocumentEventListener(
    private val docRef: DocumentReference,
    private val listener: (DocumentSnapshot?, Exception?) -> Unit
) : (Map<String, Any?>?, Exception?) -> Unit {
    override fun invoke(fields: Map<String, Any?>?, error: Exception?) {
        // Any error gives a null snapshot. Null fields with no error still produce a snapshot,
        // which LoginProfileCallback checks with exists().
        listener(if (error == null) DocumentSnapshot(docRef, fields) else null, error)
    }
}
