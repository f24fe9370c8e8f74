// Stand-in for a Firestore QueryDocumentSnapshot: a copy of one found document's data.
package com.google.firebase.firestore;

import java.util.HashMap;
import java.util.Map;

public final class QueryDocumentSnapshot {
    private final Map<String, Object> data;

    QueryDocumentSnapshot(Map<String, Object> data) { this.data = new HashMap<>(data); }

    public Map<String, Object> getData() { return data; }
}
