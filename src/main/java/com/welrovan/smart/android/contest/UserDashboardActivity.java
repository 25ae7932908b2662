/*
 * Base dashboard screen for a coin-earning contest. It signs the user in with Google through
 * Firebase, shows a cached coin total and then the live one, and lets the user claim a seven-day
 * check-in reward, an hourly time bonus and one-off contest tasks. Each server read through ApiRef
 * is wrapped in loadStarted and loadEnd, which share loadingCount, the loading flag, the overlay
 * and the refresh spinner. loadStarted refuses to start any load while offline. The data chain
 * runs loadUser, then calculateCurrentData, whose server time sets currentDay and dateKey before
 * loadContestData and loadTimeBonus run; setContest turns their results into enabled or disabled
 * rows. Subclasses supply the game, ads, status bar height and the home and lock checks.
 */
package com.welrovan.smart.android.contest;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.animation.LinearInterpolator;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.SignInButton;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.FirebaseUserMetadata;
import com.google.firebase.auth.GoogleAuthProvider;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.welrovan.smart.android.contest.interfaces.IOnLoadContestListener;
import com.welrovan.smart.android.contest.interfaces.IOnLoadCurrentTime;
import com.welrovan.smart.android.contest.interfaces.IOnLoadTimeBonusListener;
import com.welrovan.smart.android.contest.interfaces.IOnUserUpdateListener;
import com.welrovan.smart.android.contest.model.Contest;
import com.welrovan.smart.android.contest.model.User;
import com.welrovan.smart.android.contest.utils.ApiRef;
import com.welrovan.smart.android.contest.utils.ContestUtils;
import com.welrovan.smart.android.contest.utils.UserSettings;

import java.util.Date;
import java.util.HashMap;

public abstract class UserDashboardActivity extends Activity {


    protected FirebaseAuth mAuth;
    protected FirebaseUser mUser;

    /**
     * Created on the first showProgressDialog call and reused after that; onDestroy dismisses it.
     */
    public ProgressDialog mProgressDialog;

    private GoogleSignInClient mGoogleSignInClient;
    /**
     * Request codes that onActivityResult tells apart. RC_SIGN_IN is for the Google sign-in
     * intent. RC_USER_PROFILE is for the profile screen, whose return only refreshes local user
     * details.
     */
    private static final int RC_SIGN_IN = 9001;
    private static final int RC_USER_PROFILE = 1001;


    private TextView tvUserCoins;
    private TextView tvUserName;
    private ImageView imageProfile;
    private TextView tvUserAdFreeExpire;
    private TextView tvTimeCoinCheckIn;
    View loadingView;
    private View linRule;

    /**
     * Runs on the connectivity and Wi-Fi state broadcasts registered in onCreate. It toggles the
     * no-network banner and, once the device is back online, reloads the user and restarts the
     * server chain.
     */
    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean connected = ContestUtils.isNetworkAvailable(context);
            showNetworkError(connected);
            if (connected) {
                loadUser();
            }
        }
    };

    /**
     * Set in onDestroy. showProgressDialog, hideProgressDialog and the sign-in callbacks check it,
     * so they leave dialogs and views alone after the activity is gone.
     */
    private boolean destroyed = false;
    private SwipeRefreshLayout mRefreshLayout;
    /**
     * Reference and listener of the live coin subscription made in loadUser. They are kept so the
     * old listener can be detached before a new one is attached, and again in onDestroy.
     */
    private DatabaseReference mCoinRef;
    private ValueEventListener mCoinListener;

    @Override
    protected void onDestroy() {
        try {
            // The progress dialog is dismissed while hideProgressDialog still runs, then the flag is
            // set so that pending callbacks stop showing dialogs.
            // unregisterReceiver throws if the receiver is not registered, and that exception is
            // swallowed here.
            hideProgressDialog();
            destroyed = true;
            // Stops the countdown runnable, which would otherwise keep reposting itself every
            // second after the screen is destroyed.
            mTimeBonusHandler.removeCallbacks(mTimeBonusRunnable);
            if (mCoinListener != null) mCoinRef.removeEventListener(mCoinListener);
            unregisterReceiver(mBroadcastReceiver);
        } catch (Exception e) {
        }
        super.onDestroy();
    }

    /**
     * Epoch milliseconds at which the next time bonus can be claimed. It is set from server
     * answers and read by mTimeBonusRunnable.
     */
    private long mTimeBonusExpireTime = 0;
    /**
     * Day key taken from the server time; -1 means it has not been fetched yet. While it is -1,
     * daily check-in taps and contest loading are both blocked, and a pull-to-refresh resets it to
     * -1.
     */
    private long dateKey = -1;
    /**
     * True while a load started by loadStarted is running; canShowNoNetwork returns it so button
     * taps are dropped during a load.
     */
    protected boolean loading = false;
    private long mUserCoin = 0;
    /**
     * Position 0 to 6 in the seven-day check-in cycle, or -1 until the server time arrives. It
     * indexes both id arrays below.
     */
    private int currentDay = -1;
    abstract int getStatusBarHeight();
    /**
     * Parallel arrays: the circle and the label for the same day share an index, so both must keep
     * seven entries in the same order.
     */
    private int[] mDailyCircleIds = new int[]{R.id.tv_day_1_circle, R.id.tv_day_2_circle, R.id.tv_day_3_circle, R.id.tv_day_4_circle, R.id.tv_day_5_circle, R.id.tv_day_6_circle, R.id.tv_day_7_circle};
    private int[] mDailyIds = new int[]{R.id.tv_day_1, R.id.tv_day_2, R.id.tv_day_3, R.id.tv_day_4, R.id.tv_day_5, R.id.tv_day_6, R.id.tv_day_7};

    /**
     * Converts dp to pixels, rounding to the nearest value by adding 0.5 before truncating. For
     * example, 70 dp at density 2.625 gives 183.75 + 0.5 = 184.25, so 184 px.
     */
    private int dpTopx(int dpValue) {
        float density = this.getResources().getDisplayMetrics().density;
        return (int) (dpValue * density + 0.5f);
    }

    @Override
    public void onBackPressed() {
        // While the rule panel is open, Back only closes the panel instead of leaving the screen.
        if (linRule.getVisibility() == View.VISIBLE) {
            linRule.setVisibility(View.GONE);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dashboard);
        mAuth = FirebaseAuth.getInstance();
        tvUserCoins = (TextView) findViewById(R.id.tv_user_coin_value);
        tvUserName = (TextView) findViewById(R.id.tv_user_name);
        imageProfile = (ImageView) findViewById(R.id.im_user_profile);
        tvUserAdFreeExpire = (TextView) findViewById(R.id.tv_redeem_expire_time);

        loadingView = findViewById(R.id.loading_view);
        // The loading overlay starts hidden; loadStarted and loadEnd control it from then on.
        loadingView.setVisibility(View.GONE);

        // Listening to both connectivity and Wi-Fi state changes lets mBroadcastReceiver refresh
        // the banner and reload when the network comes back.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        intentFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        registerReceiver(mBroadcastReceiver, intentFilter);

        mRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_container);
        mRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Resetting dateKey makes onClickDaily ignore taps until calculateCurrentData has
                // fetched a fresh server day for this refresh.
                dateKey = -1;
                loadUser();
            }
        });

        // The invite row and its divider are hidden here, and setContest never changes their
        // visibility.
        findViewById(R.id.lin_contest_invite_friends).setVisibility(View.GONE);
        findViewById(R.id.divider_invite_friends).setVisibility(View.GONE);

        // The home and lock rows start visible only while the subclass reports the step as not
        // done. setContest shows a row again once the server records it as earned.
        boolean isHomeSetDone = isHomeSet();
        findViewById(R.id.lin_contest_set_default).setVisibility(isHomeSetDone ? View.GONE : View.VISIBLE);
        findViewById(R.id.divider_set_default).setVisibility(isHomeSetDone ? View.GONE : View.VISIBLE);

        boolean isLockSetDone = isLockSet();
        findViewById(R.id.lin_contest_enable_lock).setVisibility(isLockSetDone ? View.GONE : View.VISIBLE);
        findViewById(R.id.divider_set_lock).setVisibility(isLockSetDone ? View.GONE : View.VISIBLE);

        findViewById(R.id.ib_action_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        View v = findViewById(R.id.ib_action_scores);
        // Pulses the scores button between full size and 70 percent, 500 ms each way, until the
        // first tap on it cancels the animation.
        final AnimatorSet set = new AnimatorSet();
        ObjectAnimator animX = ObjectAnimator.ofFloat(v, View.SCALE_X, 1.0f, 0.7f);
        animX.setDuration(500);
        animX.setInterpolator(new LinearInterpolator());
        animX.setRepeatCount(ObjectAnimator.INFINITE);
        animX.setRepeatMode(ObjectAnimator.REVERSE);
        ObjectAnimator animY = ObjectAnimator.ofFloat(v, View.SCALE_Y, 1.0f, 0.7f);
        animY.setDuration(500);
        animY.setInterpolator(new LinearInterpolator());
        animY.setRepeatCount(ObjectAnimator.INFINITE);
        animY.setRepeatMode(ObjectAnimator.REVERSE);
        set.playTogether(animX, animY);
        set.start();
        tvUserAdFreeExpire.setVisibility(View.INVISIBLE);

        findViewById(R.id.ib_action_scores).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (set != null && set.isRunning()) {
                    set.cancel();
                }
                // Taps are dropped while offline (a message is shown) or while a load is running.
                // A signed-out user gets the login dialog instead of the leaderboard.
                if (canShowNoNetwork()) {
                    return;
                }
                if (mUser != null) {
                    startActivity(new Intent(getApplicationContext(), ScoreLeaderboardActivity.class));
                } else {
                    showLoginDialog();
                }
            }
        });
        // Configure Google Sign In
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(getString(R.string.default_web_client_id))
                .requestEmail()
                .requestProfile()
                .build();

        // The ID token requested above is what firebaseAuthWithGoogle exchanges for a Firebase
        // credential.
        mGoogleSignInClient = GoogleSignIn.getClient(this, gso);


        tvTimeCoinCheckIn = (TextView) findViewById(R.id.tv_time_earn_checkin);
        // The hourly bonus starts disabled until loadTimeBonus learns from the server whether it
        // can be claimed.
        tvTimeCoinCheckIn.setEnabled(false);
        tvTimeCoinCheckIn.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.cn_hour_check_bonus_disable, 0, 0);

        final View banner = findViewById(R.id.banner);
        banner.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Removing the listener first means the margin is computed only once, after the
                // banner's first layout gives it a real height.
                banner.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                int height = banner.getHeight();

                // The dashboard overlaps the bottom 70 dp of the banner. For example, a 600 px
                // banner at density 3 gives 600 - 210 = 390 px of top margin.
                int topMargin = height - dpTopx(70);
                View dashboard = findViewById(R.id.lin_dashboard);
                FrameLayout.LayoutParams param = (FrameLayout.LayoutParams) dashboard.getLayoutParams();
                param.topMargin = topMargin;
                dashboard.setLayoutParams(param);
            }

        });
        linRule = findViewById(R.id.lin_game_rule);

        final CheckBox checkBox = (CheckBox) findViewById(R.id.check_rule);
        // The "don't show again" box appears only while the game-rule setting is still on.
        checkBox.setVisibility(UserSettings.get(getApplicationContext()).showGameRule() ? View.VISIBLE : View.INVISIBLE);
        findViewById(R.id.btn_rule_done).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mUser == null) {
                    showLoginDialog();
                } else {
                    // Ticking the box turns the rule setting off, so later onEarnOnSnakeClick
                    // calls skip the panel and start the game straight away. The panel closes and
                    // the game starts whether or not the box is ticked.
                    boolean checked = checkBox.isChecked();
                    if (checked) {
                        UserSettings.get(getApplicationContext()).setShowGameRule(!checked);
                        checkBox.setVisibility(View.GONE);
                    }
                    linRule.setVisibility(View.GONE);
                    onGamePlayClick(v);
                }
            }
        });
        linRule.setVisibility(View.GONE);
        // Top padding equal to the status bar height, as reported by the subclass, keeps the
        // panel's content below the status bar.
        linRule.setPadding(0, getStatusBarHeight(), 0, 0);
        RecyclerView mRecyclerView = (RecyclerView) findViewById(R.id.recyclerScore);
        GridLayoutManager lm = new GridLayoutManager(this, 2);
        mRecyclerView.setLayoutManager(lm);

        Typeface typeFaceRegular = Typeface.createFromAsset(getAssets(), "font/Roboto-Regular.ttf");
        Typeface typeFaceBold = Typeface.createFromAsset(getAssets(), "font/bold.otf");

        mRecyclerView.setAdapter(new RuleAdapter(typeFaceRegular, typeFaceBold));

        // Each day circle shows the coin value at the same index of ApiRef._DAILY_COIN_VALUES. The
        // label uses dayIndex after the increment, so the days read 1 to 7. All circles and labels
        // start disabled until setContest enables the current day.
        int dayIndex = 0;
        for (int id : mDailyCircleIds) {
            TextView tvCircle = (TextView) findViewById(id);
            tvCircle.setBackgroundResource(R.drawable.cn_circle_gradient);
            tvCircle.setCompoundDrawablesRelativeWithIntrinsicBounds(0, R.drawable.cn_coins_daily, 0, 0);
            tvCircle.setText("" + ApiRef._DAILY_COIN_VALUES[dayIndex]);
            tvCircle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
            tvCircle.setTextColor(Color.WHITE);
            TextView tvDay = (TextView) findViewById(mDailyIds[dayIndex]);

            tvCircle.setEnabled(false);
            tvDay.setEnabled(false);
            dayIndex++;
            tvDay.setText(getString(R.string.cn_day, dayIndex));

        }
        // Every contest row starts disabled; setContest enables the ones not yet earned.
        findViewById(R.id.lin_contest_boost).setEnabled(false);
        findViewById(R.id.lin_contest_enable_lock).setEnabled(false);
        findViewById(R.id.lin_contest_invite_friends).setEnabled(false);
        findViewById(R.id.lin_contest_search).setEnabled(false);
        findViewById(R.id.lin_contest_set_default).setEnabled(false);
        findViewById(R.id.lin_contest_set_theme).setEnabled(false);
        // Signed-out users see the login dialog at once; signed-in users go to the subclass hook
        // onUserLogin.
        mUser = mAuth.getCurrentUser();

        if (mUser == null) {

            showLoginDialog();
        } else {
            onUserLogin();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Runs on every return to the foreground, so the banner, coins and server data are
        // refreshed each time.
        showNetworkError(ContestUtils.isNetworkAvailable(this));
        loadUser();
    }

    /**
     * Shows the cached coin total first and then subscribes to the live server value. When
     * offline, loadStarted returns true and the method returns before the subscription, the
     * server-time chain and loadExpire run. By then the name, cached coins and photo are already
     * set.
     */
    private void loadUser() {
        // Check if user is signed in (non-null) and update UI accordingly.
        if (mAuth != null) {
            final FirebaseUser currentUser = mAuth.getCurrentUser();
            if (currentUser != null) {
                mUser = currentUser;
                tvUserName.setText(currentUser.getDisplayName());

                mUserCoin = UserSettings.get(getApplicationContext()).getUserCoin();
                // A negative cached value is shown as 0.
                if (mUserCoin < 0) {
                    mUserCoin = 0;
                }
                tvUserCoins.setText("" + mUserCoin);
                Glide.with(this).load(currentUser.getPhotoUrl()).into(imageProfile);
                // A true result means the device is offline: no load was counted, so no loadEnd is
                // owed.
                if (loadStarted()) {
                    return;
                }
                // Starts its own counted load for the server time. The load counted just above is
                // ended by the first answer from the coin listener below.
                calculateCurrentData();
                DatabaseReference ref = FirebaseDatabase.getInstance().getReference("Users").child(currentUser.getUid()).child("User").child("userCoin");
                // This listener stays attached until the next loadUser or onDestroy, so every later
                // change to the stored coin value runs onDataChange again; only the first answer
                // ends the load that loadUser started.
                if (mCoinListener != null) mCoinRef.removeEventListener(mCoinListener);
                mCoinRef = ref;
                mCoinListener = ref.addValueEventListener(new ValueEventListener() {
                    // Marks the first callback, so loadEnd runs exactly once for the load counted
                    // above, whether that first answer is data or a cancel.
                    private boolean answered;

                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                        if (!answered) loadEnd();
                        answered = true;
                    }

                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        if (!answered) loadEnd();
                        answered = true;
                        if (dataSnapshot.exists()) {
                            // The boxed Long from the snapshot is unboxed here, and the text
                            // switches from the cached total to the server total.
                            mUserCoin = dataSnapshot.getValue(Long.class);
                            tvUserCoins.setText("" + mUserCoin);
                        }
                    }
                });

            } else {
                // Signed out: the user, coins and photo go back to their login placeholders.
                mUser = null;
                mUserCoin = 0;
                tvUserName.setText(R.string.cn_user_login);
                tvUserCoins.setText("" + mUserCoin);
                imageProfile.setImageResource(R.drawable.cn_user_profile);

            }
            loadExpire();
        }

    }

    /**
     * Shows the ad-free banner only for a signed-in user with a positive latest redeem expiry
     * while canShowAd is false. A negative day count is shown as the word Unlimited, otherwise as
     * the number. The expiry date uses UserRedemptionActivity's shared date format.
     */
    private void loadExpire() {
        if (mUser == null) {
            tvUserAdFreeExpire.setVisibility(View.INVISIBLE);
        } else {
            long expireTime = UserSettings.get().getLatestRedeemExpireTime();
            if (expireTime <= 0 || UserSettings.get().canShowAd()) {
                tvUserAdFreeExpire.setVisibility(View.INVISIBLE);
            } else {
                int ad = UserSettings.get().getLatestRedeemAdFreeDays();
                String adName = "" + ad;
                if (ad < 0) {
                    adName = "Unlimited";
                }
                final String expireDate = UserRedemptionActivity._dateFormat.format(new Date(expireTime));
                tvUserAdFreeExpire.setVisibility(View.VISIBLE);
                tvUserAdFreeExpire.setSelected(true);
                tvUserAdFreeExpire.setText(getString(R.string.cn_redeem_expire, adName, expireDate));

            }
        }
    }

    /**
     * Signed-in users open the profile screen for a result; its return triggers reloadUser in
     * onActivityResult.
     */
    public void onUserClick(View v) {
        if (mUser == null) {
            showLoginDialog();
        } else {
            startActivityForResult(new Intent(this, UserProfileActivity.class), RC_USER_PROFILE);
        }
    }

    public void onMyPointClick(View v) {
        startActivity(new Intent(this, UserCoinsActivity.class));
    }

    public void onClickDaily(View v) {
        if (canShowNoNetwork()) {
            return;
        }
        if (mUser == null) {
            showLoginDialog();
            return;
        }
        // Taps are dropped until calculateCurrentData has set both dateKey and currentDay, and
        // also when loadStarted reports offline. Otherwise a load is counted here and ended in the
        // callback.
        if (dateKey == -1 || currentDay == -1 || loadStarted()) {
            return;
        }
        TextView tvDay = (TextView) findViewById(mDailyIds[currentDay]);
        TextView tvCircle = (TextView) findViewById(mDailyCircleIds[currentDay]);

        // The current day is greyed out before the server answers; setContest then redraws it from
        // the returned contest map.
        tvCircle.setEnabled(false);
        tvDay.setEnabled(false);
        tvDay.setTextColor(Color.BLACK);
        tvCircle.setBackgroundResource(R.drawable.cn_circle_gradient_disable);
        tvCircle.setCompoundDrawablesRelativeWithIntrinsicBounds(0, R.drawable.cn_coins_daily_disable, 0, 0);

        // Coin for the current cycle day, read from the same table the circles show. For example,
        // currentDay 3 reads the fourth entry.
        final int coin = ApiRef._DAILY_COIN_VALUES[currentDay % 7];

        // The dialog's coin panel is returned so it can be revealed only after the server answers
        // the claim.
        final View viewCoin = showCoinDialog(R.drawable.cn_coins_daily_checkin, coin);

        // The claim is sent under today's dateKey with the contest name daily_checkin, and the
        // returned map refreshes every contest row.
        ApiRef.get().addContestCompleted(this, mUser.getUid(), "" + dateKey, "daily_checkin", coin, new IOnLoadContestListener() {
            @Override
            public void onContestLoad(HashMap<String, Contest> mapList) {
                loadEnd();
                setContest(mapList);
                if (viewCoin != null) {
                    viewCoin.setVisibility(View.VISIBLE);
                }
            }
        });

    }


    /**
     * Reads the account creation time and the server clock to place the user in the seven-day
     * cycle.
     */
    private void calculateCurrentData() {

        if (mUser != null) {
            FirebaseUserMetadata metadata = mUser.getMetadata();
            final long firstTime = metadata.getCreationTimestamp();
            if (loadStarted()) {
                return;
            }
            ApiRef.get().loadCurrentTime(mUser.getUid(), new IOnLoadCurrentTime() {
                @Override
                public void onTimeFetched(long serverTime) {
                    loadEnd();
                    // The screen closes only when the device clock is more than 5 minutes (300,000
                    // ms) ahead of the server. A device clock that is behind gives a negative
                    // difference and passes.
                    long difference = System.currentTimeMillis() - serverTime;
                    if (difference > 1000 * 60 * 5) {
                        Toast.makeText(getApplicationContext(), "System time is malformed, Please reset Time & open again", Toast.LENGTH_LONG).show();
                        finish();
                    } else {
                        // The cycle restarts every seven calendar days from account creation. For
                        // example, 10 days since creation gives 10 % 7 = 3, so the fourth day is
                        // active.
                        long diff = ContestUtils.calendarDaysBetween(firstTime, serverTime);
                        currentDay = (int) (diff % 7);
                        // dateKey is also stored locally. The contest and time-bonus loads then
                        // run, and each counts its own load.
                        dateKey = ContestUtils.getDateKey(serverTime);
                        UserSettings.get(getApplicationContext()).setDateKey(dateKey);
                        loadContestData();
                        loadTimeBonus();

                    }

                }
            });
        }

    }

    /**
     * An expire value of 0 means the bonus can be claimed now. Any other value is the time it
     * unlocks, and the countdown runs until then.
     */
    private void loadTimeBonus() {
        if (mUser == null) {
            return;
        }
        if (loadStarted()) {
            return;
        }
        ApiRef.get().loadLatestTimeBonus(mUser.getUid(), new IOnLoadTimeBonusListener() {
            @Override
            public void onTimeBonusFound(long expire) {
                loadEnd();
                if (expire == 0) {
                    tvTimeCoinCheckIn.setEnabled(true);
                    tvTimeCoinCheckIn.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.cn_hour_check_bonus, 0, 0);

                } else {
                    mTimeBonusExpireTime = expire;
                    tvTimeCoinCheckIn.setEnabled(false);
                    tvTimeCoinCheckIn.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.cn_hour_check_bonus_disable, 0, 0);
                    // Removing pending callbacks before posting keeps a single countdown chain;
                    // two chains would each repost themselves every second.
                    mTimeBonusHandler.removeCallbacks(mTimeBonusRunnable);
                    mTimeBonusHandler.post(mTimeBonusRunnable);
                }
            }
        });
    }

    private Handler mTimeBonusHandler = new Handler();
    /**
     * Ticks once a second. With 3,725,000 ms left it shows 3725 seconds as 1:02:05 and reposts
     * itself. Once 1000 ms or less remain, it stops reposting and enables the claim button.
     */
    private Runnable mTimeBonusRunnable = new Runnable() {
        @Override
        public void run() {
            final long diff = (mTimeBonusExpireTime - System.currentTimeMillis());
            if (diff > 1000) {
                tvTimeCoinCheckIn.setText("Next bonus in:" + DateUtils.formatElapsedTime(diff / 1000));
                mTimeBonusHandler.postDelayed(this, 1000);
            } else {
                tvTimeCoinCheckIn.setEnabled(true);
                tvTimeCoinCheckIn.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.cn_hour_check_bonus, 0, 0);
                tvTimeCoinCheckIn.setText(R.string.cn_grab_bonus_coin);
            }
        }
    };

    /**
     * Needs a signed-in user and a fetched dateKey; the contest map for that day is passed to
     * setContest.
     */
    private void loadContestData() {
        if (mAuth == null || mAuth.getCurrentUser() == null || dateKey == -1) {
            return;
        }
        if (loadStarted()) {
            return;
        }
        ApiRef.get().loadsContest(mAuth.getCurrentUser().getUid(), "" + dateKey, new IOnLoadContestListener() {
            @Override
            public void onContestLoad(HashMap<String, Contest> mapList) {
                loadEnd();
                setContest(mapList);
            }
        });

    }

    /**
     * Applies a contest map from the server to the rows: a contest whose isEared is true disables
     * its row and button, otherwise they are enabled. Keys missing from the map leave their rows
     * unchanged, and the daily entry is applied only once currentDay is known.
     */
    public void setContest(HashMap<String, Contest> contests) {

        if (contests.containsKey("daily_checkin") && currentDay >= 0) {
            Contest dailyCheckIn = contests.get("daily_checkin");
            boolean dailyDone = dailyCheckIn.isEared();

            boolean enabled = !dailyDone;
            findViewById(R.id.tv_checkin_daily).setEnabled(enabled);

            TextView tvDay = (TextView) findViewById(mDailyIds[currentDay]);
            TextView tvCircle = (TextView) findViewById(mDailyCircleIds[currentDay]);
            tvCircle.setEnabled(enabled);
            // The current day's label gets the highlight colour while it can be claimed and turns
            // black once claimed.
            tvDay.setTextColor(enabled ? 0xFFFF7800 : Color.BLACK);
            tvDay.setEnabled(enabled);
            tvCircle.setBackgroundResource(enabled ? R.drawable.cn_circle_gradient : R.drawable.cn_circle_gradient_disable);
            tvCircle.setCompoundDrawablesRelativeWithIntrinsicBounds(0, enabled ? R.drawable.cn_coins_daily : R.drawable.cn_coins_daily_disable, 0, 0);
        }
        if (contests.containsKey("enable_lock_screen")) {
            Contest locksetCheckin = contests.get("enable_lock_screen");
            boolean lockDone = locksetCheckin.isEared();
            boolean enabled = !lockDone;

            findViewById(R.id.lin_contest_enable_lock).setEnabled(enabled);
            findViewById(R.id.btn_contest_enable_lock).setEnabled(enabled);
            // A lock row hidden in onCreate becomes visible again, disabled, once the server
            // records it as earned; the home row below does the same.
            if (!enabled) {
                findViewById(R.id.lin_contest_enable_lock).setVisibility(View.VISIBLE);
                findViewById(R.id.divider_set_lock).setVisibility(View.VISIBLE);
            }
        }
        if (contests.containsKey("user_search")) {
            Contest contest = contests.get("user_search");
            boolean enabled = !contest.isEared();

            findViewById(R.id.lin_contest_search).setEnabled(enabled);
            findViewById(R.id.btn_contest_search).setEnabled(enabled);

        }
        if (contests.containsKey("boost_phone")) {
            Contest contest = contests.get("boost_phone");
            boolean enabled = !contest.isEared();

            findViewById(R.id.lin_contest_boost).setEnabled(enabled);
            findViewById(R.id.btn_contest_boost).setEnabled(enabled);
        }
        if (contests.containsKey("set_a_theme")) {
            Contest contest = contests.get("set_a_theme");
            boolean enabled = !contest.isEared();

            findViewById(R.id.lin_contest_set_theme).setEnabled(enabled);
            findViewById(R.id.btn_contest_set_theme).setEnabled(enabled);
        }

        if (contests.containsKey("set_default")) {
            Contest homeSetCheckin = contests.get("set_default");
            boolean homeSetDone = homeSetCheckin.isEared();
            boolean enabled = !homeSetDone;
            findViewById(R.id.lin_contest_set_default).setEnabled(enabled);
            findViewById(R.id.btn_contest_set_default).setEnabled(enabled);
            if (!enabled) {
                findViewById(R.id.lin_contest_set_default).setVisibility(View.VISIBLE);
                findViewById(R.id.divider_set_default).setVisibility(View.VISIBLE);
            }
        }

    }


    /**
     * Refreshes the name, cached coins, photo and expiry from local state only, without server
     * loads or a new coin listener. It runs after the profile screen returns.
     */
    private void reloadUser() {
        // Check if user is signed in (non-null) and update UI accordingly.

        final FirebaseUser currentUser = mAuth.getCurrentUser();
        if (currentUser != null) {
            mUser = currentUser;
            tvUserName.setText(currentUser.getDisplayName());
            mUserCoin = UserSettings.get(getApplicationContext()).getUserCoin();
            if (mUserCoin < 0) {
                mUserCoin = 0;
            }
            tvUserCoins.setText("" + mUserCoin);
            Glide.with(this).load(currentUser.getPhotoUrl()).into(imageProfile);
        } else {
            mUser = null;
            mUserCoin = 0;
            tvUserName.setText(R.string.cn_user_login);
            tvUserCoins.setText("0");
            imageProfile.setImageResource(R.drawable.cn_user_profile);

        }
        loadExpire();

    }

    public abstract void onEarnOnSpinClick(View v);

    /**
     * Starts the game, either from the rule panel's done button or from onEarnOnSnakeClick.
     */
    public abstract void onGamePlayClick(View v);

    /**
     * Runs in onCreate for an already signed-in user and after a successful sign-in.
     */
    protected abstract void onUserLogin();

    public abstract void onContestItemClick(View v);

    /**
     * Called when the coin dialog closes, either through its done button or at the end of its
     * rotation while it is still open.
     */
    abstract void showFullAd();

    public void onClick(View v) {
        if (mUser == null) {
            return;
        }
    }

    /**
     * Claims the hourly bonus. The dialog shows a fixed 50 coins, and the current mUserCoin is
     * passed to ApiRef. The reply is handled like loadTimeBonus: 0 re-enables the button, and any
     * other value starts the countdown to that time.
     */
    public void onEarnOnTimeClick(View v) {
        if (canShowNoNetwork()) {
            return;
        }
        if (mUser == null) {
            showLoginDialog();
            return;
        }
        if (loadStarted()) {
            return;
        }
        final View viewCoin = showCoinDialog(R.drawable.cn_coins_time, 50);
        ApiRef.get().addTimeBonus(this, mUser.getUid(), mUserCoin, new IOnLoadTimeBonusListener() {
            @Override
            public void onTimeBonusFound(long expire) {
                loadEnd();
                if (viewCoin != null) {
                    viewCoin.setVisibility(View.VISIBLE);
                }
                if (expire == 0) {
                    tvTimeCoinCheckIn.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.cn_hour_check_bonus, 0, 0);

                    tvTimeCoinCheckIn.setEnabled(true);
                } else {
                    mTimeBonusExpireTime = expire;
                    tvTimeCoinCheckIn.setEnabled(false);
                    tvTimeCoinCheckIn.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.cn_hour_check_bonus_disable, 0, 0);
                    mTimeBonusHandler.removeCallbacks(mTimeBonusRunnable);
                    mTimeBonusHandler.post(mTimeBonusRunnable);

                }
            }
        });
    }

    /**
     * Shows the rule panel first only while the rule setting is on and a user is signed in;
     * otherwise the game starts at once.
     */
    public void onEarnOnSnakeClick(View v) {
        if (canShowNoNetwork()) {
            return;
        }
        if (UserSettings.get(getApplicationContext()).showGameRule() && mAuth.getCurrentUser() != null) {
            linRule.setVisibility(View.VISIBLE);
        } else {
            onGamePlayClick(v);
        }
    }

    /**
     * Creates the dialog once and reuses it. The show is posted to the UI thread, and destroyed is
     * checked again inside because the activity may be destroyed before the post runs.
     */
    public void showProgressDialog() {
        if (mProgressDialog == null) {
            mProgressDialog = new ProgressDialog(this);
            mProgressDialog.setMessage(getString(R.string.cn_loading));
            mProgressDialog.setIndeterminate(true);
        }

        if (!destroyed)
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (!destroyed)
                        mProgressDialog.show();
                }
            });
    }

    public void hideProgressDialog() {
        if (!destroyed && mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
    }

    /**
     * The result comes back to onActivityResult under RC_SIGN_IN.
     */
    private void signIn() {
        if (mGoogleSignInClient != null) {
            Intent signInIntent = mGoogleSignInClient.getSignInIntent();
            startActivityForResult(signInIntent, RC_SIGN_IN);
        }
    }

    /**
     * Builds a new title-less dialog with a transparent window on every call. The sign-in button
     * dismisses it before starting the Google flow; the close button only dismisses it.
     */
    protected void showLoginDialog() {

        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        View view = getLayoutInflater().inflate(R.layout.dialog_login, null);
        dialog.setContentView(view);
        SignInButton signInbtn = (SignInButton) view.findViewById(R.id.sign_in_button);
        signInbtn.setSize(SignInButton.SIZE_WIDE);
        signInbtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                signIn();
            }
        });

        view.findViewById(R.id.btn_dialog_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                dialog.show();
            }
        });

    }

    /**
     * Shows a reward dialog with the given image and coin count, and returns its lin_layout panel,
     * which callers make visible once the server answers.
     */
    private View showCoinDialog(int drawableId, long coin) {

        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        View view = getLayoutInflater().inflate(R.layout.dialog_time_bonus, null);
        ImageView image = (ImageView) view.findViewById(R.id.im_dialog_image);
        image.setImageResource(drawableId);
        TextView tv = (TextView) view.findViewById(R.id.tv_coin_vales);
        tv.setText(getString(R.string.cn_n_coins, coin));
        final ImageView bg = (ImageView) view.findViewById(R.id.bg_dialog_rotate);

        view.findViewById(R.id.btn_dialog_done).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The done button dismisses the dialog and shows a full-screen ad, as the end of
                // the rotation does while the dialog is still open.
                if (dialog.isShowing()) {
                    dialog.cancel();
                }

                showFullAd();

            }
        });

        // One turn from 0 to 359 degrees takes 3000 ms, and a repeat count of 2 plays it three
        // times. After 9 seconds the dialog closes itself and the full ad shows, unless the user
        // has already closed the dialog.
        ObjectAnimator animator = ObjectAnimator.ofFloat(bg, View.ROTATION, 0.0f, 359.0f);
        animator.setDuration(3000);
        animator.setInterpolator(new LinearInterpolator());
        animator.setRepeatCount(2);
        animator.start();
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                if (dialog.isShowing()) {
                    dialog.cancel();
                    showFullAd();
                }
            }
        });
        dialog.setContentView(view);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                dialog.show();
            }
        });

        return view.findViewById(R.id.lin_layout);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The profile screen's return only refreshes local user details. A sign-in result is
        // turned into an account and passed on, and a sign-in failure is only logged.
        if (RC_USER_PROFILE == requestCode) {
            reloadUser();
        } else if (requestCode == RC_SIGN_IN) {
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
            try {
                // Google Sign In was successful, authenticate with Firebase
                GoogleSignInAccount account = task.getResult(ApiException.class);
                firebaseAuthWithGoogle(account);
            } catch (ApiException e) {
                // Google Sign In failed
                Log.w("Login", "Google sign in failed", e);
            }
        }
    }

    /**
     * Exchanges the Google ID token for a Firebase credential while a progress dialog shows. On
     * success the user id is saved and ApiRef.loadUser fetches the stored user; both its callbacks
     * end the load, hide the dialog and reload the screen, and only success runs onUserLogin. On
     * failure the saved id is cleared and the screen reloads as signed out.
     */
    private void firebaseAuthWithGoogle(GoogleSignInAccount acct) {
        if (mAuth == null) {
            return;
        }
        showProgressDialog();

        AuthCredential credential = GoogleAuthProvider.getCredential(acct.getIdToken(), null);
        mAuth.signInWithCredential(credential)
                .addOnCompleteListener(this, new OnCompleteListener<AuthResult>() {
                    @Override
                    public void onComplete(Task<AuthResult> task) {

                        if (task.isSuccessful()) {
                            // Sign in success, load the signed-in user's data
                            FirebaseUser userData = mAuth.getCurrentUser();
                            UserSettings.get(getApplicationContext()).setUserId(userData.getUid());
                            // When offline no load is counted, and the method returns here before
                            // ApiRef.loadUser runs.
                            if (loadStarted()) {
                                return;
                            }
                            ApiRef.get().loadUser(getApplicationContext(), userData, new IOnUserUpdateListener() {
                                @Override
                                public void onUserUpdate(User user) {
                                    // The destroyed check keeps late callbacks from touching views
                                    // or dialogs of a finished activity.
                                    if (!destroyed) {
                                        loadEnd();
                                        hideProgressDialog();
                                        loadUser();
                                        onUserLogin();
                                    }
                                }

                                @Override
                                public void onError(String message) {
                                    if (!destroyed) {
                                        loadEnd();
                                        hideProgressDialog();
                                        loadUser();
                                    }
                                }
                            });

                        } else {
                            // If sign in fails, display a message to the user.
                            Toast.makeText(getApplicationContext(), "Authentication Failed.", Toast.LENGTH_LONG).show();
                            loadUser();
                            UserSettings.get(getApplicationContext()).setUserId("");
                            updateUI(null);
                            hideProgressDialog();
                        }

                    }
                });
    }


    /**
     * Ignores its argument and reloads the user from FirebaseAuth.
     */
    private void updateUI(FirebaseUser user) {
        loadUser();

    }

    private void showNetworkError(boolean connected) {
        findViewById(R.id.lin_no_network).setVisibility(connected ? View.GONE : View.VISIBLE);

    }

    /**
     * Returns true when offline, hiding the overlay and counting nothing, so callers skip the
     * request. Otherwise it counts one more pending load, shows the overlay and refresh spinner,
     * sets loading and returns false. Every such call must be matched by exactly one loadEnd.
     */
    private boolean loadStarted() {
        boolean isNetworkAvailable = ContestUtils.isNetworkAvailable(getApplicationContext());
        if (!isNetworkAvailable) {
            loadingView.setVisibility(View.GONE);
            return true;
        }
        // Keeps the count from starting below zero.
        if (loadingCount < 0) {
            loadingCount = 0;
        }
        loadingCount++;
        loadingView.setVisibility(View.VISIBLE);
        loading = true;
        mRefreshLayout.setRefreshing(true);
        return false;
    }

    private int loadingCount = 0;

    /**
     * Counts one load as finished and hides the overlay and spinner only when none are left. For
     * example, with two loads pending, the first loadEnd leaves the count at 1 and the overlay
     * stays visible.
     */
    private void loadEnd() {
        loading = false;
        loadingCount--;
        if (loadingCount <= 0) {
            loadingView.setVisibility(View.GONE);
            loadingCount = 0;
            mRefreshLayout.setRefreshing(false);
        }
    }

    /**
     * Returns true when offline, after showing the no-internet message, and also while loading is
     * set. Callers use it to drop taps.
     */
    protected boolean canShowNoNetwork() {
        boolean isNetworkAvailable = ContestUtils.isNetworkAvailable(getApplicationContext());
        if (!isNetworkAvailable) {
            ContestUtils.showMessageNoInternet(getApplicationContext());
            return true;
        }
        return loading;
    }

    /**
     * Decide in onCreate whether the home and lock contest rows start hidden.
     */
    abstract boolean isHomeSet();

    abstract boolean isLockSet();
}
