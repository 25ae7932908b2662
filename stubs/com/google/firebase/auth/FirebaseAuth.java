// Stand-in for the Firebase Auth SDK's FirebaseAuth: signs in the account behind a sign-in credential, in this process only.
package com.google.firebase.auth;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.tasks.Task;

public class FirebaseAuth {
    private static FirebaseAuth instance;
    private FirebaseUser currentUser;

    public static synchronized FirebaseAuth getInstance() {
        if (instance == null) {
            instance = new FirebaseAuth();
        }
        return instance;
    }

    public synchronized FirebaseUser getCurrentUser() {
        return currentUser;
    }

    public synchronized Task<AuthResult> signInWithCredential(AuthCredential credential) {
        GoogleSignInAccount account = GoogleSignInAccount.forIdToken(credential.idToken);
        if (account == null) {
            return new Task<>(null, new Exception("The credential is not from a sign-in"));
        }
        // The uid here is the sign-in id token, whereas the real service gives the account a uid
        // of its own.
        currentUser = new FirebaseUser(account.getIdToken(), account.getDisplayName(), account.getEmail(),
                account.getPhotoUrl(), new FirebaseUserMetadata(System.currentTimeMillis()));
        return new Task<>(new AuthResult(), null);
    }

    public synchronized void signOut() {
        currentUser = null;
    }
}
