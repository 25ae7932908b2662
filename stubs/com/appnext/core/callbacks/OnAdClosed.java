// Stand-in for the interstitial/video ad SDK's ad-closed callback.
package com.appnext.core.callbacks;

public interface OnAdClosed {
    void onAdClosed();
}
