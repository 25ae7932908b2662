// Stand-in for the ad SDK's full-screen video ad: loads at once, showing plays it to the end.
package com.appnext.ads.fullscreen;

import android.content.Context;

import com.appnext.ads.interstitial.Interstitial;
import com.appnext.core.callbacks.OnVideoEnded;

public class FullScreenVideo extends Interstitial {
    private boolean showClose;
    private OnVideoEnded onVideoEnded;

    public FullScreenVideo(Context context, String placementId) {
        super(context, placementId);
    }

    public void setShowClose(boolean value) {
        showClose = value;
    }

    public void setOnVideoEndedCallback(OnVideoEnded callback) {
        onVideoEnded = callback;
    }

    @Override
    public void showAd() {
        if (isAdLoaded() && onVideoEnded != null)
            onVideoEnded.videoEnded();
        super.showAd();
    }
}
