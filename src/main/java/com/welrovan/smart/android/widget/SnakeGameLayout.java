/*
 * Hosts the snake game screen. It wires the direction, pause, restart and leaderboard buttons to a
 * GameView, mirrors the view's score and best score into two text views, and reacts to its state
 * changes. onFinishInflate must run first because it sets mGameView, which initView, onResume and
 * onShow all use. initView then colors the views, sizes the status and control areas, and calls
 * create to build the two interstitial ad objects. While a network is available, every third pause
 * or game over tries to show an ad, and each game over uploads the score for a signed-in user.
 */
package com.welrovan.smart.android.widget;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.appnext.ads.interstitial.Interstitial;
import com.appnext.core.callbacks.OnAdClosed;
import com.welrovan.smart.android.R;
import com.welrovan.smart.android.Utilities;
import com.welrovan.smart.android.contest.ScoreLeaderboardActivity;
import com.welrovan.smart.android.contest.utils.ApiRef;
import com.welrovan.smart.android.contest.utils.UserSettings;
import com.welrovan.smart.android.diy.Tool;
import com.welrovan.smart.android.gcm.ThemeNotificationReceiver;
import com.welrovan.smart.android.snakegame.GameView;
import com.millennialmedia.InterstitialAd;
import com.millennialmedia.MMException;
import com.millennialmedia.internal.AdPlacement;

/**
 * Registers itself as the listener of the InterstitialAd it builds in create, so the callbacks
 * below receive that object's load, show and expiry events.
 */
public class SnakeGameLayout extends LinearLayout implements InterstitialAd.InterstitialListener {
    protected static final String TAG = "GAMELAYOUT";
    /**
     * Counts pauses and game overs seen while online. It goes back to 0 only after show reports
     * that an ad was displayed.
     */
    private int adCount = 0;
    public SnakeGameLayout(Context context) {
        super(context);
    }

    public SnakeGameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @SuppressLint("NewApi")
    public SnakeGameLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @SuppressLint("NewApi")
    public SnakeGameLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * Looks up the platform's status_bar_height dimension by name. getIdentifier returns 0 when no
     * such resource exists, so this then returns 0 and the status view gets zero height.
     */
    public int getStatusBarHeight() {
        int result = 0;
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }
    /**
     * Releases whichever ad objects exist. Either may be null when ads are not allowed or when
     * creating them failed.
     */
    public void destroy()
    {
        if(mmInterstitialAd != null)
            mmInterstitialAd.destroy();
        if(interstitial != null)
            interstitial.destroy();
    }

    /**
     * Re-reads game preferences and shows the leaderboard button only for a user with a non-empty
     * id while a network is available. The game view is told only whether an id exists, without
     * the network check.
     */
    public void onResume() {
        if (mGameView != null)
        {
            mGameView.updatePref();
            String name=UserSettings.get().getUserId();
            boolean showLeader=name!=null && !name.isEmpty();
            findViewById(R.id.btn_leaderboard).setVisibility(showLeader && Utilities.isNetworkAvailable(getContext()) ? VISIBLE : GONE);
            mGameView.showLeaderBoard(showLeader);

        }
    }
    private View scrollView;
    private ImageView image_controller;
    /**
     * Must be called after inflation, since it uses mGameView and this layout's children, and the
     * activity must contain scroll_page and status_view. The click handler re-checks the user id
     * and the network at click time because either may have changed since the button was shown.
     */
    public void initView(final Activity activity, GameView.GameColor color)
    {
        scrollView=activity.findViewById(R.id.scroll_page);
        image_controller= (ImageView)findViewById(R.id.image_controller);
        image_controller.setColorFilter( color.colorController,PorterDuff.Mode.SRC_ATOP);
        activity.findViewById(R.id.status_view).setBackgroundColor(color.colorStatusBar);
        findViewById(R.id.game_parent).setBackgroundColor(color.colorStatusBar);
        // Makes the control area 215 dp plus the navigation bar height tall and pads its bottom by
        // that bar height, so the buttons sit above the bar.
        findViewById(R.id.game_contol_layout).setLayoutParams(new LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,Tool.dp2px(215,getContext())+Tool.getNavigationHeight(activity)));
        findViewById(R.id.game_contol_layout).setPadding(0,0,0,Tool.getNavigationHeight(activity));
        mGameView.setGameColor(color);
        activity.findViewById(R.id.status_view).setLayoutParams(new LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,getStatusBarHeight()));
        // Runs after the colors are applied. It builds ad objects only when canShowAd allows it.
        create();
        findViewById(R.id.btn_leaderboard).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                String name=UserSettings.get().getUserId();
                boolean showLeader=name!=null && !name.isEmpty();
                if(showLeader && Utilities.isNetworkAvailable(activity))
                    activity.startActivity(new Intent(activity, ScoreLeaderboardActivity.class));
            }
        });

    }
    private GameView mGameView;
    private TextView mTvScore;
    private TextView mTvBest;

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Child views exist only once inflation has finished, so every lookup and listener is set
        // up in this callback.
        mGameView = findViewById(R.id.game_view);
        // Each arrow button forwards to one GameView move method: left calls right2left, right
        // calls left2right, up calls bottom2top and bottom calls top2bottom.
        findViewById(R.id.left).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                mGameView.right2left(view);
            }
        });
        findViewById(R.id.right).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                mGameView.left2right(view);
            }
        });
        findViewById(R.id.up).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                mGameView.bottom2top(view);
            }
        });
        findViewById(R.id.bottom).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                mGameView.top2bottom(view);
            }
        });
        // Sizes both the parent frame and the game view to the dimensions GameView reports, so the
        // frame wraps the board exactly.
        findViewById(R.id.game_parent).setLayoutParams(new LinearLayout.LayoutParams(mGameView.getmyWidth(),mGameView.getmyHeight()));
        mGameView.setLayoutParams(new FrameLayout.LayoutParams(mGameView.getmyWidth(),mGameView.getmyHeight()));
        final ImageButton btnPause = findViewById(R.id.btn_pause);
        btnPause.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                mGameView.onPlayButton();
            }
        });

        findViewById(R.id.btn_restart).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                mGameView.restart();
            }
        });

        mTvScore = findViewById(R.id.tv_score);
        mTvBest = findViewById(R.id.tv_best_score);

        setFocusable(true);

        // callback
        mGameView.setIScoreUpdateListener(new GameView.IScoreUpdateListener() {
            @Override
            public void onScoreUpdate(long score) {
                mTvScore.setText(score + "");
            }

            @Override
            public void onBestScoreUpdate(long score, boolean isInit) {
                mTvBest.setText(score + "");
            }

            @Override
            public void onStateChange(GameView.STATE state) {
                // On INIT the scroll is posted so it runs after the pending layout pass, when
                // getBottom reflects the final height.
                if(state== GameView.STATE.INIT)
                {
                    if(scrollView!=null)
                    {
                        scrollView.post(new Runnable() {
                            @Override
                            public void run() {
                                scrollView.scrollTo(0,scrollView.getBottom());
                            } });
                    }
                }else {
                    // Any state other than INIT updates the pause button. A stopped game shows the
                    // play icon, and a running or starting game shows the pause icon.
                    if (!mGameView.isRunningOrStarting()) {
                        btnPause.setImageResource(R.drawable.icon_game_play);
                        // Only PAUSED and OVER count toward ads. Once adCount reaches 3, show is
                        // tried; if no ad is ready, the count stays at 3 or more, so the next stop
                        // tries again. For example, stops 1 and 2 only count, and stop 3 shows an
                        // ad and resets the count to 0.
                        if (Utilities.isNetworkAvailable(getContext()) && ( state == GameView.STATE.PAUSED || state == GameView.STATE.OVER))
                        {
                            adCount++;
                            if(adCount>=3)
                            {
                                // Casts the context to Activity, so this layout must be inflated
                                // from an Activity.
                                if( show((Activity) getContext()))
                                    adCount=0;
                            }
                        }

                        if(state == GameView.STATE.OVER)
                        {
                            // Uploads every finished game's score for a user with a non-empty id
                            // while online.
                            String name= UserSettings.get(getContext()).getUserId();
                            if(name!=null && !name.isEmpty() && Utilities.isNetworkAvailable(getContext())) {
                                long score = mGameView.getscore();
                                long hscore = mGameView.getHightscore();
                                if (Utilities.isNetworkAvailable(getContext())) {
                                    ApiRef.get().addNewScore(getContext(), name, score);
                                    // Pushes the high score when this game set the best (score
                                    // equals GameView's best) or beat the stored snake high score.
                                    // For example, score 120 with best 120 pushes 120, while score
                                    // 80 against best 120 and stored 100 pushes nothing.
                                    if (score == hscore || score > UserSettings.get().getSnakeHighScore()) {
                                        ApiRef.get().updateHighScore(name, hscore);
                                        ThemeNotificationReceiver.initNotificationForScore(getContext(), true);
                                    }
                                }
                            }
                        }

                    } else {
                        btnPause.setImageResource(R.drawable.icon_game_pause);
                        // When play resumes, ads that are not ready, expired or destroyed are
                        // reloaded so one may be ready by the next stop. Nothing happens if
                        // mmInterstitialAd was never created.
                        if (UserSettings.get(getContext()).canShowAd()) {
                            if (mmInterstitialAd != null && (!mmInterstitialAd.isReady() || mmInterstitialAd.hasExpired() || mmInterstitialAd.isDestroyed()))
                                load((Activity) getContext());
                        }
                    }
                }
            }
        });
    }

    /**
     * Refreshes the leaderboard state and both score texts, and makes sure both ad objects are
     * loading when ads are allowed. It then resets the game through onReset; this is a no-op
     * before inflation.
     */
    public void onShow() {
        if (mGameView != null)
        {
            onResume();
            mTvBest.setText(mGameView.getHightscore() + "");
            mTvScore.setText(mGameView.getscore() + "");
            if (UserSettings.get(getContext()).canShowAd()) {
                if (interstitial == null) {
                    interstitial = new Interstitial(getContext(), "YOUR_APPNEXT_PLACEMENT_ID");
                }
                if (!interstitial.isAdLoaded())
                    interstitial.loadAd();

                if (mmInterstitialAd != null && ( !mmInterstitialAd.isReady() || mmInterstitialAd.hasExpired() || mmInterstitialAd.isDestroyed()))
                    load((Activity) getContext());
            }
            mGameView.onReset();
        }

    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    /**
     * Forwards hiding to the game view, and does nothing before inflation.
     */
    public void onHide() {
        if (mGameView != null)
            mGameView.onHide();
    }

    /**
     * Placement name passed to InterstitialAd.createInstance in create.
     */
    public  static final String PLACEMENT_ID ="interstitaldynamic1";
    
    private InterstitialAd mmInterstitialAd;
    private Interstitial interstitial;

    /**
     * Builds both ad objects only when canShowAd allows it and the Activity is not finishing. The
     * Interstitial reloads after each close so another ad can be ready for the next stop. If
     * createInstance throws, mmInterstitialAd stays null and only the Interstitial can supply ads.
     */
    private void create() {

        if (UserSettings.get(getContext()).canShowAd()) {
            final Activity activity = (Activity) getContext();
            if(activity!=null && !activity.isFinishing()) {
                interstitial = new Interstitial(activity, "YOUR_APPNEXT_PLACEMENT_ID");

                interstitial.setOnAdClosedCallback(new OnAdClosed() {
                    @Override
                    public void onAdClosed() {
                        interstitial.loadAd();
                    }
                });
                interstitial.setOrientation("portrait");
                interstitial.setBackButtonCanClose(true);
                interstitial.loadAd();

                try {
                    mmInterstitialAd = InterstitialAd.createInstance(PLACEMENT_ID);
                    /* Create a listener for the InterstitialAd. */
                    mmInterstitialAd.setListener(SnakeGameLayout.this);
                } catch (MMException e) {
                    /* Handle creating the interstitial ad object error. */
                    Log.e("TAG", "Error creating interstitial ad", e);
                }
                // Starts the first load of both objects. load skips the Interstitial when it
                // already holds an ad.
                load(activity);
            }
        }
    }

    /**
     * Success only logs. show checks readiness itself through isReady and hasExpired.
     */
    @Override
    public void onLoaded(final InterstitialAd interstitialAd) {
        /* The InterstitialAd has loaded and is ready to be shown. */
        Log.i(TAG, "Interstitial loaded successfully.");
    }

    @Override
    public void onLoadFailed(InterstitialAd interstitialAd, InterstitialAd.InterstitialErrorStatus errorStatus) {
        /* Handle load failures here.  The error status contains additional information on the kind of error. */
        Log.i(TAG, errorStatus.toString());
    }

    @Override
    public void onShown(InterstitialAd interstitialAd) {

        Log.i(TAG, "Interstitial shown.");
    }

    /**
     * A failed show triggers a new load, posted with runOnUiThread so that load runs on the UI
     * thread. It is skipped when the Activity is finishing.
     */
    @Override
    public void onShowFailed(InterstitialAd interstitialAd, final InterstitialAd.InterstitialErrorStatus errorStatus) {
        final Activity activity = (Activity) getContext();
        if(activity!=null && !activity.isFinishing()) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    load(activity);
                    Log.i(TAG, errorStatus.toString());
                }
            });
        }
    }

    @Override
    public void onClosed(InterstitialAd interstitialAd) {
        /* Your callback for ad close event. */
        Log.i(TAG, "Interstitial Ad closed.");
    }

    @Override
    public void onClicked(InterstitialAd interstitialAd) {
        /* Your callback for ad click event. */
        Log.i(TAG, "Interstitial Ad clicked.");
    }

    @Override
    public void onExpired(InterstitialAd interstitialAd) {
        /* Your callback when the interstitial ad has expired. */

        Log.i(TAG, "Interstitial Ad expired.");
        // An expired ad is reloaded the same way as after a failed show.
        final Activity activity = (Activity) getContext();
        if(activity!=null && !activity.isFinishing()) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    load(activity);
                }
            });
        }
    }

    @Override
    public void onAdLeftApplication(InterstitialAd interstitialAd) {
        Log.i(TAG, "Interstitial Ad left application.");
    }

    /**
     * Prefers the InterstitialAd when it is ready and unexpired, and otherwise falls back to the
     * Interstitial if it has an ad loaded. Returns true only when a show call finished without
     * throwing, and false when ads are disallowed, nothing is ready, or show threw.
     */
    private boolean show(Activity activity){
        boolean isAdShown = false;

        if( !UserSettings.get(getContext()).canShowAd() )
            return isAdShown;

        /* Verify that the InterstitialAd is loaded and not expired. */
        if (mmInterstitialAd != null && mmInterstitialAd.isReady() && !mmInterstitialAd.hasExpired()) {
            AdPlacement.DisplayOptions options = new AdPlacement.DisplayOptions().setImmersive(true);

            try {
                mmInterstitialAd.show(activity, options);
                isAdShown = true;
            }
            catch (MMException e){
                Log.e(TAG, "Unable to show interstitial ad content, exception" +
                        " occurred");
                e.printStackTrace();
            }
        }

        else if (interstitial != null && interstitial.isAdLoaded()) {
            interstitial.showAd();
            isAdShown = true;
        }
        else {
            Log.i(TAG, "Unable to show interstitial ad content, InterstitialAd instance is null.");
        }

        return isAdShown;
    }

    /**
     * Refreshes both ad sources when ads are allowed. The Interstitial is loaded only if it lacks
     * a loaded ad, and the InterstitialAd is loaded on every call.
     */
    private void load(Activity activity)
    {
        if( !UserSettings.get(getContext()).canShowAd() )
            return;

        if(interstitial!=null && !interstitial.isAdLoaded()){
            interstitial.loadAd();
        }

        // Any exception from this load is discarded, so callers get no failure signal.
        try {
            InterstitialAd.InterstitialAdMetadata metadata = new InterstitialAd.InterstitialAdMetadata();
            mmInterstitialAd.load(activity, metadata); //Interstitial ad load call for Millennial Media
        }catch (Exception e){}
    }
}
