// Stand-in for the Firebase Auth SDK's GoogleAuthProvider: turns a sign-in id token into a credential.
package com.google.firebase.auth;

public class GoogleAuthProvider {
    public static AuthCredential getCredential(String idToken, String accessToken) {
        return new AuthCredential(idToken);
    }
}
