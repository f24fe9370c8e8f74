// Stand-in for a Firestore CollectionReference: a query over a whole collection that names its documents.
package com.google.firebase.firestore;

import java.util.HashMap;

public final class CollectionReference extends Query {
    CollectionReference(FirebaseFirestore db, String path) { super(db, path, new HashMap<>(), Long.MAX_VALUE); }

    public DocumentReference document(String id) { return new DocumentReference(db, path, id); }
}
