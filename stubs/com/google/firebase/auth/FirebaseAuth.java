/*
 * Stand-in for Firebase Authentication, a sign-in service that is not rebuilt here: any Google
 * credential signs in, and the signed-in user lasts for the process.
 */
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class FirebaseAuth {

    private static FirebaseAuth instance;

    private FirebaseUser currentUser;

    public static synchronized FirebaseAuth getInstance() {
        if (instance == null) {
            instance = new FirebaseAuth();
        }
        return instance;
    }

    public FirebaseUser getCurrentUser() {
        return currentUser;
    }

    /**
     * Ignores the credential and returns a task that has already succeeded; the real call checks
     * the credential with the server and completes later.
     */
    public Task<AuthResult> signInWithCredential(AuthCredential credential) {
        currentUser = new FirebaseUser();
        AuthResult result = new AuthResult();
        return Tasks.forResult(result);
    }

    public void signOut() {
        currentUser = null;
    }
}
