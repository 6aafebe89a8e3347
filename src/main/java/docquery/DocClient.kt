/*
 * Serves each listen with one lookup at the moment of the call. The settings are accepted but
 * never read, and later changes to the documents map never reach the listener.
 */
package docquery

import com.google.firebase.firestore.FirebaseFirestore
import docstore.SnapshotRegistration

/**
 * The client of the Firestore stand-in: a listen gets the fields stored at the query's path, or null
 * where there is no document.
 */
class DocClient(private val firestore: FirebaseFirestore) {
    fun listen(
        query: DocumentQuery,
        options: ListenSettings,
        listener: AsyncEventListener<Map<String, Any?>?>
    ): SnapshotRegistration {
        // The error is always null. The event goes through the listener's executor rather than
        // straight to its callback.
        listener(firestore.documents[query.path], null)
        // The registration holds only the listener, so remove mutes it and nothing else is
        // unsubscribed.
        return SnapshotRegistration(listener)
    }
}
