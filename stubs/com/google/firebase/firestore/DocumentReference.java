// Stand-in for a Firestore DocumentReference: set() replaces the document's data.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import java.util.HashMap;
import java.util.Map;

/**
 * set() copies the data into memory, and its task is already complete.
 */
public final class DocumentReference {
    private final FirebaseFirestore db;
    private final String collection;
    private final String id;

    DocumentReference(FirebaseFirestore db, String collection, String id) {
        this.db = db;
        this.collection = collection;
        this.id = id;
    }

    public Task<Void> set(Map<String, ?> data) {
        synchronized (db.collections) {
            db.documents(collection).put(id, new HashMap<>(data));
        }
        TaskCompletionSource<Void> source = new TaskCompletionSource<>();
        source.setResult(null);
        return source.getTask();
    }
}
