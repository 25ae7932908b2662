// Stand-in for the second ad SDK's interstitial ad: loads at once, showing reports shown then closed.
package com.millennialmedia;

import android.content.Context;

import com.millennialmedia.internal.AdPlacement;

public class InterstitialAd {
    private final String placementId;
    private InterstitialListener listener;
    private boolean ready;
    private boolean destroyed;

    private InterstitialAd(String placementId) {
        this.placementId = placementId;
    }

    public static InterstitialAd createInstance(String placementId) throws MMException {
        if (placementId == null || placementId.isEmpty())
            throw new MMException("No placement id");
        return new InterstitialAd(placementId);
    }

    public void setListener(InterstitialListener listener) {
        this.listener = listener;
    }

    public void load(Context context, InterstitialAdMetadata metadata) {
        if (destroyed)
            return;
        // Loading succeeds at once with no network, so onLoadFailed is never called.
        ready = true;
        if (listener != null)
            listener.onLoaded(this);
    }

    public boolean isReady() {
        return ready && !destroyed;
    }

    public boolean hasExpired() {
        // Always false here, so onExpired is never sent, unlike in the SDK.
        return false;
    }

    public boolean isDestroyed() {
        return destroyed;
    }

    public void show(Context context, AdPlacement.DisplayOptions options) throws MMException {
        if (!isReady())
            throw new MMException("Ad not ready: " + placementId);
        ready = false;
        if (listener != null) {
            // Nothing is displayed: onShown and onClosed follow each other at once on the calling
            // thread.
            listener.onShown(this);
            listener.onClosed(this);
        }
    }

    public void destroy() {
        destroyed = true;
        ready = false;
    }

    public interface InterstitialListener {
        void onLoaded(InterstitialAd interstitialAd);

        void onLoadFailed(InterstitialAd interstitialAd, InterstitialErrorStatus errorStatus);

        void onShown(InterstitialAd interstitialAd);

        void onShowFailed(InterstitialAd interstitialAd, InterstitialErrorStatus errorStatus);

        void onAdLeftApplication(InterstitialAd interstitialAd);

        void onClicked(InterstitialAd interstitialAd);

        void onClosed(InterstitialAd interstitialAd);

        void onExpired(InterstitialAd interstitialAd);
    }

    public static class InterstitialErrorStatus {
    }

    public static class InterstitialAdMetadata {
    }
}
