/*
 * Drives the ads on the lucky-spin screen on top of BaseLuckySpinActivity. It uses two
 * interstitials, one from Appnext and one from Millennial Media, plus an Appnext full-screen
 * video. onCreate builds all three ads and starts loading them, and each interstitial reloads
 * itself after it is closed or expires. loadAd shows an interstitial two seconds after the call,
 * alternating between the networks and falling back to whichever one is ready. loadWatchAd plays
 * the video, and the video's end callback reports the watch as complete. The isDestroyed flag, set
 * in onDestroy, stops delayed and callback work from acting on a dead activity.
 */
package com.welrovan.smart.android.contest;

import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import com.appnext.ads.fullscreen.FullScreenVideo;
import com.appnext.ads.interstitial.Interstitial;
import com.appnext.core.callbacks.OnAdClosed;
import com.appnext.core.callbacks.OnVideoEnded;
import com.welrovan.smart.android.gcm.ThemeNotificationReceiver;
import com.millennialmedia.InterstitialAd;
import com.millennialmedia.MMException;
import com.millennialmedia.internal.AdPlacement;

public class LuckySpinActivity extends BaseLuckySpinActivity {

    /**
     * Placement name passed to InterstitialAd.createInstance for the Millennial Media
     * interstitial.
     */
    public static final String PLACEMENT_ID = "interstitaldynamic1";
    /**
     * Counts loadAd runs; even values prefer the Millennial Media ad, so when both networks are
     * ready the shows alternate between them.
     */
    private int count = 0;
    private FullScreenVideo mFullscreenAd;
    private InterstitialAd mmInterstitialAd;
    private Interstitial interstitialAd;
    /**
     * Set in onDestroy and checked by the delayed show and the video-end callback, which may run
     * after the activity is gone.
     */
    private boolean isDestroyed = false;

    @Override
    protected void onUserLogin() {

        ThemeNotificationReceiver.register(getApplicationContext());

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        createAds();

    }

    @Override
    protected void loadAd() {
        // A Handler made with no arguments on the main thread posts to the main looper, so run
        // executes on the UI thread 2000 ms later.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (isFinishing() || isDestroyed) {
                    return;
                }

                // Example: with count 0 and Millennial Media ready, that ad shows; with count 1,
                // Appnext is tried first and showAppNext hands off to Millennial Media if Appnext
                // is not loaded.
                if (count % 2 == 0 && isMMAdAvailable()) {
                    showMMAd();
                } else
                    showAppNext();
                // count advances and onShowAd is called even when neither network had an ad ready.
                count++;
                onShowAd();
            }
        }, 2000);

    }

    @Override
    protected boolean hasAdAvailable() {
        return isAppnextAdAvailable() || isMMAdAvailable();
    }


    boolean isAppnextAdAvailable() {
        return interstitialAd != null && interstitialAd.isAdLoaded();
    }

    boolean isMMAdAvailable() {
        // An expired ad counts as unavailable; the onExpired listener below reloads it.
        return mmInterstitialAd != null && mmInterstitialAd.isReady() && !mmInterstitialAd.hasExpired();
    }


    private void createAds() {

        // Any exception while building the video is swallowed; loadWatchAd then returns false
        // while no video is loaded.
        try {
            mFullscreenAd = new FullScreenVideo(LuckySpinActivity.this, "YOUR_APPNEXT_PLACEMENT_ID");
            // With the back button and the close button both disabled, the video cannot be
            // dismissed early.
            mFullscreenAd.setBackButtonCanClose(false);
            mFullscreenAd.setOrientation("landscape");
            mFullscreenAd.setShowClose(false);
            mFullscreenAd.setOnVideoEndedCallback(new OnVideoEnded() {
                @Override
                public void videoEnded() {


                    if (!isDestroyed && !isFinishing()) {
                        onWatchAdComplete();
                    }

                }
            });

            mFullscreenAd.setOnAdClosedCallback(new OnAdClosed() {
                @Override
                public void onAdClosed() {
                    // Reloads after each close so the next loadWatchAd call can find a loaded
                    // video.
                    mFullscreenAd.loadAd();
                }
            });

            mFullscreenAd.loadAd();
        } catch (Exception ignore) {
        }


        try {
            // createInstance can throw MMException, which leaves mmInterstitialAd null;
            // isMMAdAvailable and load both tolerate that.
            mmInterstitialAd = InterstitialAd.createInstance(PLACEMENT_ID);
            mmInterstitialAd.setListener(new InterstitialAd.InterstitialListener() {
                @Override
                public void onLoaded(InterstitialAd interstitialAd) {

                }

                @Override
                public void onLoadFailed(InterstitialAd interstitialAd,
                                         InterstitialAd.InterstitialErrorStatus interstitialErrorStatus) {
                }

                @Override
                public void onShown(InterstitialAd interstitialAd) {

                }

                @Override
                public void onShowFailed(InterstitialAd interstitialAd,
                                         InterstitialAd.InterstitialErrorStatus interstitialErrorStatus) {
                }

                @Override
                public void onAdLeftApplication(InterstitialAd interstitialAd) {

                }

                @Override
                public void onClicked(InterstitialAd interstitialAd) {

                }

                @Override
                public void onClosed(InterstitialAd interstitialAd) {
                }

                @Override
                public void onExpired(final InterstitialAd interstitialAd) {
                    // load runs on the UI thread, where the other ad calls in this class run.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            load();
                        }
                    });
                }
            });
        } catch (MMException exception) {
            Log.e("TAG", "Error creating interstitial ad", exception);
        }


        interstitialAd = new Interstitial(this, "YOUR_APPNEXT_PLACEMENT_ID");
        interstitialAd.setOnAdClosedCallback(new OnAdClosed() {
            @Override
            public void onAdClosed() {
                interstitialAd.loadAd();
            }
        });
        interstitialAd.setOrientation("portrait");
        interstitialAd.setBackButtonCanClose(true);
        // Starts the first load of both interstitials; the video started loading above.
        load();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The flag is set before the ads are destroyed, so pending callbacks see the activity as
        // dead.
        isDestroyed = true;
        if (interstitialAd != null) {
            interstitialAd.destroy();
        }
        if (mmInterstitialAd != null) {
            mmInterstitialAd.destroy();
        }
        if (mFullscreenAd != null) {
            mFullscreenAd.destroy();
        }
    }

    private void load() {

        // Skips the Appnext request when an ad is already loaded.
        if (interstitialAd != null && !interstitialAd.isAdLoaded()) {
            interstitialAd.loadAd();
        }

        // The try also absorbs the NullPointerException thrown when createInstance failed and
        // mmInterstitialAd is null.
        try {
            InterstitialAd.InterstitialAdMetadata interstitialAdMetadata = new InterstitialAd
                    .InterstitialAdMetadata();
            mmInterstitialAd.load(this, interstitialAdMetadata);
        } catch (Exception ignore) {
        }

    }

    private void showAppNext() {

        if (isAppnextAdAvailable()) {
            if (interstitialAd != null && interstitialAd.isAdLoaded()) {
                interstitialAd.showAd();
            }
        } else if (isMMAdAvailable()) {
            showMMAd();
        }
    }

    private void showMMAd() {
        if (isMMAdAvailable()) {
            AdPlacement.DisplayOptions displayOptions = new AdPlacement.DisplayOptions()
                    .setImmersive(true);
            try {
                mmInterstitialAd.show(this, displayOptions);
            } catch (MMException e) {
                e.printStackTrace();
            }

        } else {
            showAppNext();
        }
    }


    @Override
    protected boolean loadWatchAd() {
        // Returns true only when a loaded video was found and showAd was called on it; the caller
        // learns of completion through onWatchAdComplete.
        boolean adShown = false;

        if (mFullscreenAd != null && mFullscreenAd.isAdLoaded()) {

            mFullscreenAd.showAd();
            adShown = true;
        }

        return adShown;
    }
}
