/*
 * Shows the signed-in user's name, email and photo, links to the transaction and redemption
 * history screens, and signs the user out. Sign-out clears Firebase auth first and then the Google
 * client. Only after the Google sign-out completes is the stored user id blanked and the activity
 * finished with RESULT_OK, so a caller can react to the logout.
 */
package com.welrovan.smart.android.contest;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.welrovan.smart.android.contest.utils.UserSettings;

public class UserProfileActivity extends Activity {

    private GoogleSignInClient mGoogleSignInClient;
    private FirebaseAuth mAuth;
    private TextView tvUserName, tvUserEmail;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_profile);
        findViewById(R.id.ib_action_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        tvUserName = (TextView) findViewById(R.id.tv_user_name);
        tvUserEmail = (TextView) findViewById(R.id.user_email);

        mAuth = FirebaseAuth.getInstance();

        // Expects a signed-in Firebase user, because the name and email are read from it without a
        // null check.
        FirebaseUser user = mAuth.getCurrentUser();
        tvUserName.setText(user.getDisplayName());
        tvUserEmail.setText(user.getEmail());

        String userProfileUrl = user.getPhotoUrl() != null ? user.getPhotoUrl().toString() : null;
        // Only a URL ending exactly in "s96-c/photo.jpg" has that segment swapped for
        // "s250-c/photo.jpg". Any other URL is loaded as is, and a missing photo passes null to
        // Glide.
        if (userProfileUrl != null && userProfileUrl.endsWith("s96-c/photo.jpg")) {
            userProfileUrl = userProfileUrl.replace("s96-c/photo.jpg", "s250-c/photo.jpg");
        }

        ImageView imProfile = (ImageView) findViewById(R.id.image_profile);
        Glide.with(this).load(userProfileUrl).into(imProfile);

        // Configure Google Sign In
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(getString(R.string.default_web_client_id))
                .requestEmail()
                .build();

        // Built in onCreate before the logout listener is attached, so signOut finds it set.
        mGoogleSignInClient = GoogleSignIn.getClient(this, gso);


        findViewById(R.id.btn_logout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                UserProfileActivity.this.signOut();
            }
        });

        // The buttons and the surrounding rows open the same two history screens, so tapping
        // either one works.
        findViewById(R.id.btn_transaction).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(getApplicationContext(), UserTranactionsActivity.class));
            }
        });

        findViewById(R.id.btn_redemption).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(getApplicationContext(), UserRedemptionActivity.class));
            }
        });

        findViewById(R.id.lin_transaction).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(getApplicationContext(), UserTranactionsActivity.class));
            }
        });

        findViewById(R.id.lin_redemption).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(getApplicationContext(), UserRedemptionActivity.class));
            }
        });
    }

    /**
     * The Firebase sign-out runs synchronously. The screen stays open until the Google task
     * completes, and onComplete runs whether the task succeeds or fails.
     */
    private void signOut() {
        // Firebase sign out
        if (mAuth != null)
            mAuth.signOut();

        // Google sign out
        if (mGoogleSignInClient != null) {
            // Passing this activity scopes the listener to its lifecycle. The empty user id
            // written on completion is what UserRedemptionActivity treats as signed out.
            mGoogleSignInClient.signOut().addOnCompleteListener(this,
                    new OnCompleteListener<Void>() {
                        @Override
                        public void onComplete(Task<Void> task) {
                            UserSettings.get(getApplicationContext()).setUserId("");
                            setResult(RESULT_OK);
                            finish();
                        }
                    });
        }
    }
}
