// Stand-in for the Firebase Auth SDK's AuthCredential: the id token a sign-in gave.
package com.google.firebase.auth;

public class AuthCredential {
    final String idToken;

    AuthCredential(String idToken) {
        this.idToken = idToken;
    }
}
