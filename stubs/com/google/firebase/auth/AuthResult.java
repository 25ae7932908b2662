// Stand-in for the Firebase Auth SDK's AuthResult: the result of a successful sign-in (nothing of it is read).
package com.google.firebase.auth;

public class AuthResult {
}
