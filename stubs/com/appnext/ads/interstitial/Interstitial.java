// Stand-in for the ad SDK's interstitial ad: loads at once, showing reports closed.
package com.appnext.ads.interstitial;

import android.content.Context;

import com.appnext.core.callbacks.OnAdClosed;

public class Interstitial {
    private final Context context;
    private final String placementId;
    private String orientation;
    private boolean backButtonCanClose;
    private OnAdClosed onAdClosed;
    private boolean loaded;
    private boolean destroyed;

    public Interstitial(Context context, String placementId) {
        this.context = context;
        this.placementId = placementId;
    }

    public void setOnAdClosedCallback(OnAdClosed callback) {
        onAdClosed = callback;
    }

    public void setOrientation(String orientation) {
        this.orientation = orientation;
    }

    public void setBackButtonCanClose(boolean value) {
        backButtonCanClose = value;
    }

    public void loadAd() {
        if (!destroyed)
            loaded = true;
    }

    public boolean isAdLoaded() {
        return loaded && !destroyed;
    }

    /**
     * Here the close callback fires at once with nothing shown, where the real SDK opens the ad
     * screen and reports closing only when the user closes it.
     */
    public void showAd() {
        if (!isAdLoaded())
            return;
        loaded = false;
        if (onAdClosed != null)
            onAdClosed.onAdClosed();
    }

    public void destroy() {
        destroyed = true;
        loaded = false;
    }
}
