/*
 * Reads the player's name, photo source and transition name from three intent extras, loads the
 * photo with Glide, and closes with the reverse shared-element animation when the close view is
 * tapped.
 */
package com.welrovan.smart.android.contest;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

/**
 * A leaderboard player's name and photo; the photo takes the transition name of the tapped view.
 */
public class UserProfileDialogActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dialog);

        ImageView imUserPic = (ImageView) findViewById(R.id.im_user_full_pic);
        TextView tvUserName = (TextView) findViewById(R.id.tv_user_name);
        // The name must match the one on the tapped view in the launching activity, or the photo
        // does not animate between the two screens.
        imUserPic.setTransitionName(getIntent().getStringExtra("_transitionName"));
        tvUserName.setText(getIntent().getStringExtra("_user_name"));
        Glide.with(this).load(getIntent().getStringExtra("_user_image")).into(imUserPic);

        findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Unlike finish(), this plays the shared-element transition back to the tapped
                // view before the activity goes away.
                finishAfterTransition();
            }
        });
    }
}
