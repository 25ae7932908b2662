// Stand-in for the interstitial/video ad SDK's video-ended callback.
package com.appnext.core.callbacks;

public interface OnVideoEnded {
    void videoEnded();
}
