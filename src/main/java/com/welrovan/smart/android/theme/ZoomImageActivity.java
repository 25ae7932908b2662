/*
 * Loads the image URL from the "url" extra into the full-screen view with Glide, and falls back to
 * empty_cover when loading fails. It reads nothing else from the intent.
 */
package com.welrovan.smart.android.theme;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.welrovan.smart.android.R;

/**
 * Shows the image of the "url" extra over the whole screen.
 */
public class ZoomImageActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_zoom_image);
        Glide.with(this)
                .load(getIntent().getStringExtra("url"))
                .error(R.drawable.empty_cover)
                .into((ImageView) findViewById(R.id.im_zoom));
    }
}
