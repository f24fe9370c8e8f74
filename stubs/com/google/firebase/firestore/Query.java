// Stand-in for a Firestore Query: a collection's documents filtered by field equality, limited.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Matches by exact Java equality of top-level fields, in insertion order, whereas Firestore orders
 * results by document ID; get() returns an already-completed task.
 */
public class Query {
    final FirebaseFirestore db;
    final String path;
    private final Map<String, Object> equals;
    private final long limit;

    Query(FirebaseFirestore db, String path, Map<String, Object> equals, long limit) {
        this.db = db;
        this.path = path;
        this.equals = equals;
        this.limit = limit;
    }

    public Query whereEqualTo(String field, Object value) {
        Map<String, Object> more = new HashMap<>(equals);
        more.put(field, value);
        return new Query(db, path, more, limit);
    }

    public Query limit(long limit) { return new Query(db, path, equals, limit); }

    public Task<QuerySnapshot> get() {
        List<QueryDocumentSnapshot> found = new ArrayList<>();
        synchronized (db.collections) {
            for (Map<String, Object> data : db.documents(path).values()) {
                if (found.size() >= limit) break;
                boolean match = true;
                for (Map.Entry<String, Object> e : equals.entrySet()) {
                    match &= data.containsKey(e.getKey()) && Objects.equals(data.get(e.getKey()), e.getValue());
                }
                if (match) found.add(new QueryDocumentSnapshot(data));
            }
        }
        TaskCompletionSource<QuerySnapshot> source = new TaskCompletionSource<>();
        source.setResult(new QuerySnapshot(found));
        return source.getTask();
    }
}
