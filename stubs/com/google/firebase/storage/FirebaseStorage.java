// Stand-in for Cloud Storage for Firebase: objects are files under the folder named by the
// system property keymemo.storage.dir (default ${java.io.tmpdir}/keymemo-storage).
package com.google.firebase.storage;

public final class FirebaseStorage {
    private static final FirebaseStorage INSTANCE = new FirebaseStorage();

    private FirebaseStorage() {}

    public static FirebaseStorage getInstance() { return INSTANCE; }

    public StorageReference getReference() { return new StorageReference(""); }
}
