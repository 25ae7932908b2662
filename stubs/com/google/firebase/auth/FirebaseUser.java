// Stand-in for the Firebase Auth SDK's FirebaseUser: the signed-in user's profile.
package com.google.firebase.auth;

import android.net.Uri;

/**
 * Concrete with every field fixed at construction, unlike the platform's FirebaseUser, which is
 * abstract.
 */
public class FirebaseUser {
    private final String uid, displayName, email;
    private final Uri photoUrl;
    private final FirebaseUserMetadata metadata;

    FirebaseUser(String uid, String displayName, String email, Uri photoUrl, FirebaseUserMetadata metadata) {
        this.uid = uid;
        this.displayName = displayName;
        this.email = email;
        this.photoUrl = photoUrl;
        this.metadata = metadata;
    }

    public String getUid() {
        return uid;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getEmail() {
        return email;
    }

    public Uri getPhotoUrl() {
        return photoUrl;
    }

    public FirebaseUserMetadata getMetadata() {
        return metadata;
    }
}
