// Stand-in for Firebase Auth: e-mail/password accounts held in memory for the run, each with
// a random uid; creating one signs it in, and sign-in needs an account made here with that password.
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Keeps accounts in memory, and each task is already complete when returned; unlike Firebase Auth,
 * a password of any length is accepted, and failures are plain IllegalStateException rather than
 * FirebaseAuth exception types.
 */
public final class FirebaseAuth {
    private static FirebaseAuth instance;

    private final Map<String, String> passwords = new HashMap<>();
    private final Map<String, FirebaseUser> users = new HashMap<>();
    private FirebaseUser currentUser;

    private FirebaseAuth() {}

    public static synchronized FirebaseAuth getInstance() {
        if (instance == null) instance = new FirebaseAuth();
        return instance;
    }

    /** Test hook: forget every account and the signed-in user. */
    public static synchronized void resetForTests() { instance = null; }

    public synchronized FirebaseUser getCurrentUser() { return currentUser; }

    public synchronized Task<AuthResult> createUserWithEmailAndPassword(String email, String password) {
        if (users.containsKey(email)) return failed("The email address is already in use: " + email);
        FirebaseUser user = new FirebaseUser(UUID.randomUUID().toString().replace("-", ""), email);
        passwords.put(email, password);
        users.put(email, user);
        return signedIn(user);
    }

    public synchronized Task<AuthResult> signInWithEmailAndPassword(String email, String password) {
        String known = passwords.get(email);
        if (known == null || !known.equals(password)) return failed("No account with that e-mail and password");
        return signedIn(users.get(email));
    }

    private Task<AuthResult> signedIn(FirebaseUser user) {
        currentUser = user;
        TaskCompletionSource<AuthResult> source = new TaskCompletionSource<>();
        source.setResult(new AuthResult(user));
        return source.getTask();
    }

    private static Task<AuthResult> failed(String message) {
        TaskCompletionSource<AuthResult> source = new TaskCompletionSource<>();
        source.setException(new IllegalStateException(message));
        return source.getTask();
    }
}
