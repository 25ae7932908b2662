// Stand-in for the Google Sign-In SDK's GoogleSignIn: makes the client and reads the account out of a sign-in result.
package com.google.android.gms.auth.api.signin;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;

public class GoogleSignIn {

    public static GoogleSignInClient getClient(Context context, GoogleSignInOptions options) {
        return new GoogleSignInClient();
    }

    /**
     * Builds the account from plain String extras rather than decoding the result of the sign-in
     * screen as the real SDK does.
     */
    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        String token = data == null ? null : data.getStringExtra("idToken");
        String name = data == null ? null : data.getStringExtra("displayName");
        String email = data == null ? null : data.getStringExtra("email");
        String photo = data == null ? null : data.getStringExtra("photoUrl");
        if (token == null || name == null || email == null) {
            return new Task<>(null, new ApiException("12501: sign in cancelled"));
        }
        return new Task<>(new GoogleSignInAccount(token, name, email, photo), null);
    }
}
