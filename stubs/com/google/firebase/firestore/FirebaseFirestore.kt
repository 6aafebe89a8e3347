// Stand-in for Cloud Firestore, a server that can't be had here: it keeps documents in memory by path,
// those of stubs/firebase-seed.txt from its first use, and its client (docquery.DocClient) reads them.
package com.google.firebase.firestore

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.seedLines
import docquery.DocClient

class FirebaseFirestore private constructor() {

    /** The fields of each document, by its path. */
    val documents = HashMap<String, Map<String, Any?>>()

    val clientProvider = ClientProvider(this)

    fun collection(path: String) = CollectionReference(this, path)

    companion object {
        private val shared by lazy {
            FirebaseFirestore().apply {
                seedLines("doc").forEach { line ->
                    documents[line[1]] = line.drop(2).associate { it.substringBefore('=') to it.substringAfter('=') }
                }
            }
        }

        @JvmStatic
        fun getInstance() = shared
    }
}

class ClientProvider(private val firestore: FirebaseFirestore) {
    var client: DocClient? = null
        private set

    fun ensureConfigured() {
        if (client == null) client = DocClient(firestore)
    }
}

class CollectionReference(private val firestore: FirebaseFirestore, private val path: String) {
    fun document(id: String) = DocumentReference(firestore, DocumentKey("$path/$id"))
}

class DocumentKey(val path: String)

class DocumentReference(val firestore: FirebaseFirestore, val key: DocumentKey) {
    fun set(data: Map<String, Any?>): Task<Void> {
        // Stores a copy at once and returns an already finished task, unlike Firestore, whose task
        // completes only once the write is committed to the backend.
        firestore.documents[key.path] = HashMap(data)
        return Tasks.forResult(null)
    }
}

class DocumentSnapshot(val reference: DocumentReference, private val data: Map<String, Any?>?) {
    fun exists() = data != null

    fun getString(field: String) = data?.get(field) as String?
}
