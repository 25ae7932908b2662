/*
 * Parses the theme JSON from the "THEME" extra into a ThemePojo and fills the detail layout from
 * it. Applying sends the same package-limited THEME_CHANGE broadcast as the catalog does and then
 * closes the screen.
 */
package com.welrovan.smart.android.theme;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.welrovan.smart.android.R;
import com.welrovan.smart.android.ThemeChangedReceiver;
import com.welrovan.smart.android.theme.utils.ThemePojo;

import org.json.JSONException;

/**
 * One theme from the "THEME" extra (its JSON): name, promo image and text, and an apply button.
 */
public class ThemeDetailActivity extends Activity {
    private ThemePojo mTheme;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            // Malformed JSON closes the screen before any layout is set, so onApplyClick cannot be
            // reached with an unparsed theme. Only JSONException is caught here.
            mTheme = ThemePojo.fromJSonString(getIntent().getStringExtra("THEME"));
        } catch (JSONException e) {
            finish();
            return;
        }
        setContentView(R.layout.activity_theme_detail);
        ((TextView) findViewById(R.id.tv_theme_name)).setText(mTheme.getName());
        ((TextView) findViewById(R.id.tv_theme_promo)).setText(mTheme.getPromo());
        Glide.with(this)
                .load(mTheme.getUrlPromo())
                .error(R.drawable.empty_cover)
                .into((ImageView) findViewById(R.id.im_theme_promo));
    }

    /**
     * The View parameter suits a layout click handler. The "package" extra carries the theme's
     * package name to the receiver.
     */
    public void onApplyClick(View v) {
        sendBroadcast(new Intent(ThemeChangedReceiver.THEME_CHANGE)
                .setPackage(getPackageName())
                .putExtra("package", mTheme.getPackageName()));
        finish();
    }
}
