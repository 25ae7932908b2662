// Stand-in for the Google Sign-In SDK's GoogleSignInAccount: a signed-in account, found again by its id token.
package com.google.android.gms.auth.api.signin;

import android.net.Uri;

import java.util.HashMap;
import java.util.Map;

public class GoogleSignInAccount {
    private static final Map<String, GoogleSignInAccount> SIGNED_IN = new HashMap<>();
    private final String idToken, displayName, email, photoUrl;

    GoogleSignInAccount(String idToken, String displayName, String email, String photoUrl) {
        this.idToken = idToken;
        this.displayName = displayName;
        this.email = email;
        this.photoUrl = photoUrl;
        synchronized (SIGNED_IN) {
            SIGNED_IN.put(idToken, this);
        }
    }

    /** The account a sign-in gave for this token, or null: how the auth stand-in checks a credential. */
    public static GoogleSignInAccount forIdToken(String idToken) {
        synchronized (SIGNED_IN) {
            return SIGNED_IN.get(idToken);
        }
    }

    public String getIdToken() {
        return idToken;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getEmail() {
        return email;
    }

    public Uri getPhotoUrl() {
        return photoUrl == null ? null : Uri.parse(photoUrl);
    }
}
