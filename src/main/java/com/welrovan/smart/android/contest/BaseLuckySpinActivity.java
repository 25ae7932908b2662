/*
 * Runs a spin-the-wheel game screen that gates each spin on a signed-in user and either a free
 * spin or a 10-coin payment, then turns the spin result into coins, an ad, or a no-prize dialog.
 * Sign-in goes through Google and then Firebase, after which the coin balance and spin data are
 * loaded through ApiRef and SpinHelper. The loading screen fades into the game only after two
 * separate completions, the spin-data callback and a fixed 5-second timer, both counted in one
 * shared counter. A connectivity receiver refreshes the user and can restart the spin-data load
 * after an offline failure. Subclasses supply ad loading and availability and a login hook, and
 * report back through onShowAd and onWatchAdComplete.
 */
package com.welrovan.smart.android.contest;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.animation.LinearInterpolator;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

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
import com.google.firebase.auth.GoogleAuthProvider;
import com.welrovan.smart.android.contest.interfaces.IOnUserCoinUpdateListener;
import com.welrovan.smart.android.contest.interfaces.IOnUserUpdateListener;
import com.welrovan.smart.android.contest.model.User;
import com.welrovan.smart.android.contest.utils.AlertDialog;
import com.welrovan.smart.android.contest.utils.ApiRef;
import com.welrovan.smart.android.contest.utils.ContestUtils;
import com.welrovan.smart.android.contest.utils.SpinHelper;
import com.welrovan.smart.android.contest.utils.UserSettings;
import com.welrovan.smart.android.contest.widget.LuckyGameLayout;

/**
 * Abstract base for the spin screen; subclasses implement the four abstract ad and login methods,
 * and every UI callback here assumes it runs on the main thread.
 */
public abstract  class BaseLuckySpinActivity extends Activity {
    private LuckyGameLayout mGameLayout;
    public ProgressDialog mProgressDialog;

    private static final int RC_SIGN_IN = 9001;
    /**
     * The coin label shows the local userCoin, and the spin label is filled by SpinHelper.setText.
     */
    private TextView tvCoinValues, tvSpinLeft;
    private GoogleSignInClient mGoogleSignInClient;
    private SpinHelper spinHelper;
    /**
     * Current Firebase user, or null when signed out; it is refreshed in onStart, in the
     * connectivity receiver and after sign-in, and most spin paths check it before use.
     */
    private FirebaseUser user;
    private View gamePlay, loadingView;
    /**
     * Counts completions that reach loadDone; the game view is revealed when it reaches exactly 2.
     */
    private int counter = 0;
    /**
     * Set when the spin-data load failed while offline, so the next online broadcast restarts the
     * load.
     */
    private boolean reinit = false;
    protected FirebaseAuth mAuth;
    /**
     * Runs on every connectivity or Wi-Fi state broadcast, toggling the offline banner and, once
     * online, reloading the coin balance or asking the user to sign in.
     */
    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean isNetwork = ContestUtils.isNetworkAvailable(context);
            showNetworkError(isNetwork);
            // Broadcasts can arrive after teardown has begun, so the view work is skipped once the
            // activity is destroyed or the destroy flag is set.
            if (!isDestroyed() && !destroy) {
                if (isNetwork) {
                    user = mAuth.getCurrentUser();
                    if (user != null) {
                        loadUser();
                        if (reinit) {
                            // Setting the counter to 1 stands in for the already elapsed startup
                            // timer, so the single onLoadDone or onLoadError from the new init
                            // brings it to 2 and replays the fade-in from the loading screen.
                            counter = 1;
                            gamePlay.setVisibility(View.INVISIBLE);
                            loadingView.setAlpha(1);
                            loadingView.setVisibility(View.VISIBLE);
                            findViewById(R.id.lin_finished).setVisibility(View.INVISIBLE);
                            bounceAnim.start();
                            mGameLayout.cancelBounce();
                            spinHelper.init();
                            reinit = false;
                        }
                    } else {
                        findViewById(R.id.lin_login).setVisibility(View.VISIBLE);

                    }
                }
            }
        }
    };
    /**
     * Loading indicator that moves up and down until loadDone reaches its second completion.
     */
    private ObjectAnimator bounceAnim;
    /**
     * Locally tracked coin balance; it is updated right after each remote updateCoin call and
     * overwritten whenever loadUserCoin reports a value.
     */
    private long userCoin;

    /**
     * Converts dp to pixels, and the added 0.5 rounds to the nearest pixel instead of truncating;
     * for example, density 2.0 and 50 dp give 100.5, which becomes 100.
     */
    private int dpTopx(int value) {
        return (int) ((getResources().getDisplayMetrics().density * value) + 0.5f);
    }

    /**
     * The outer banner is always made visible, and only its offline part depends on the flag,
     * shown when there is no network and removed when there is.
     */
    private void showNetworkError(boolean isNetwork) {
        findViewById(R.id.lin_no_network).setVisibility(View.VISIBLE);
        findViewById(R.id.lin_no_network_spin).setVisibility(isNetwork ? View.GONE : View.VISIBLE);
    }

    /**
     * Set during onDestroy; async callbacks check it so they skip view and dialog work after
     * teardown.
     */
    private boolean destroy = false;

    @Override
    protected void onDestroy() {
        // hideProgressDialog runs before destroy is set because it does nothing once the flag is
        // true. Every cleanup step is inside one try so that a failing step, such as unregistering
        // a receiver that was never registered, still lets super.onDestroy run.
        try {
            hideProgressDialog();
            destroy = true;
            mGameLayout.destroy();
            // Uses the same listener key that loadUser passes to loadUserCoin.
            ApiRef.get().removeCoinListener("Lucky_Spin");
            unregisterReceiver(mBroadcastReceiver);
        } catch (Exception e) {
        }
        super.onDestroy();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_spingame);
        tvCoinValues = findViewById(R.id.tv_coin_value);
        tvSpinLeft = findViewById(R.id.tv_sp_left);
        mGameLayout = findViewById(R.id.game_view);
        gamePlay = findViewById(R.id.game_play);
        loadingView = findViewById(R.id.game_loading);
        // The game starts hidden behind the loading view until loadDone fades it in.
        gamePlay.setVisibility(View.INVISIBLE);
        loadingView.setVisibility(View.VISIBLE);
        ImageView img = findViewById(R.id.cn_sp_bg_overlay);
        img.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
        findViewById(R.id.layout_ad_loading).setVisibility(View.GONE);
        // Shakes the offline banner sideways by 30 px each way; 300 ms per cycle with two repeats
        // gives three cycles, about 900 ms in total.
        final ObjectAnimator shake = ObjectAnimator.ofFloat(findViewById(R.id.lin_no_network), "translationX",
                0, 30, 0, -30, 0);
        shake.setDuration(300);
        shake.setRepeatMode(ObjectAnimator.RESTART);
        shake.setRepeatCount(2);
        shake.setInterpolator(new LinearInterpolator());
        findViewById(R.id.lin_no_network_spin).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancelling first restarts the shake from the beginning on repeated taps instead
                // of ignoring them.
                if (shake.isRunning())
                    shake.cancel();
                shake.start();
            }
        });
        findViewById(R.id.ib_action_back).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                onBackPressed();
            }
        });

        findViewById(R.id.btn_login).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showLoginDialog();
            }
        });

        findViewById(R.id.btn_watch_ads).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A signed-out user is sent to login, and a signed-in user must pass SpinHelper's
                // ad-time limit and then have the subclass report an ad ready.
                if (user != null) {
                    if (!spinHelper.canWatchAd()) {
                        ContestUtils.showMessageOnAdTime(getApplicationContext(), "You can't watch Ad more,Watch after " + spinHelper.getMinuteWatchTime() + " ");
                    } else {
                        if (!loadWatchAd()) {
                            ContestUtils.showMessageOnAdTime(getApplicationContext(), "Ads not ready,Please try after some time");
                        }
                    }
                } else {
                    showLoginDialog();
                }
            }
        });

        findViewById(R.id.lin_login).setVisibility(View.INVISIBLE);
        findViewById(R.id.lin_finished).setVisibility(View.INVISIBLE);
        tvCoinValues.setTypeface(Typeface.createFromAsset(getAssets(), "font/bold.otf"));
        // A negative stored balance is shown and tracked as 0 until the remote balance arrives.
        long coin = UserSettings.get(getApplicationContext()).getUserCoin();
        if (coin < 0) {
            coin = 0;
        }
        userCoin = coin;
        tvCoinValues.setText(coin + "");
        // The ID token requested here is what firebaseAuthWithGoogle later turns into a Firebase
        // credential.
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(getString(R.string.default_web_client_id))
                .requestEmail()
                .requestProfile()
                .build();
        mGoogleSignInClient = GoogleSignIn.getClient(this, gso);
        mAuth = FirebaseAuth.getInstance();

        final View bouncing = findViewById(R.id.im_bounce_loading);
        bounceAnim = ObjectAnimator.ofFloat(bouncing, "translationY", 0, -dpTopx(50));
        bounceAnim.setRepeatCount(ObjectAnimator.INFINITE);
        bounceAnim.setRepeatMode(ObjectAnimator.REVERSE);
        bounceAnim.setDuration(400);
        bounceAnim.start();

        // SpinHelper reports load results through these overrides; both onLoadDone and onLoadError
        // count as one completion for loadDone, so the game opens even when loading fails.
        spinHelper = new SpinHelper(this) {
            @Override
            public void onLoadDone() {
                if (!isDestroyed() && !destroy) {
                    loadDone();
                    mGameLayout.spinEnable(true);
                }
            }

            @Override
            public void onTotalChanged() {
                // Called on the helper itself, so the spin-left label is refreshed each time the
                // spin total changes.
                setText(tvSpinLeft);
            }

            @Override
            public void onLoadError() {
                if (!isDestroyed() && !destroy) {
                    mGameLayout.spinEnable(true);
                    if (!ContestUtils.isNetworkAvailable(getApplicationContext())) {
                        // Only an offline failure is marked for retry; a failure while online is
                        // not retried by the connectivity receiver.
                        reinit = true;
                    }
                    loadDone();
                }
            }


            @Override
            public boolean hasAdAvailable() {
                // Delegates to the subclass so SpinHelper can ask about ad availability.
                return BaseLuckySpinActivity.this.hasAdAvailable();
            }
        };
        mGameLayout.setup(spinHelper, new LuckyGameLayout.IOnSpinListener() {
            @Override
            public void onSpinEnd(String result) {
                // After each spin the finished panel appears when the helper reports no more
                // moves, and the label is refreshed before the result is handled.
                boolean hasMoves = spinHelper.shouldShowWatchAdButton();
                if (!hasMoves) {
                    findViewById(R.id.lin_finished).setVisibility(View.VISIBLE);
                }
                spinHelper.setText(tvSpinLeft);
                // The result string picks the outcome, with coin results ending in C and a numeric
                // prefix; for example, "50C" is cut to "50", parsed as 50 and credited through
                // onCoinEarn.
                if (result.contains("AD")) {
                    onAd();
                } else if (result.contains("NONE")) {
                    showNoPrizeDialog();
                } else if (result.contains("C")) {
                    int c = Integer.parseInt(result.substring(0, result.length() - 1));
                    onCoinEarn(c);
                }
            }

            @Override
            public boolean canUserSpin() {
                boolean hasMoves;
                if (user == null) {
                    showLoginDialog();
                    hasMoves = false;
                } else {
                    hasMoves = spinHelper.hasMoves();
                    if (!hasMoves) {
                        if (userCoin >= 10) {
                            if (UserSettings.get().canShowDialogOutofFreeSpin()) {
                                showNoFreeSpinDialog();
                                // The spin is blocked here; the dialog's play-again button charges
                                // the coins and starts the spin itself.
                                hasMoves = false;
                            } else {
                                // Out of free spins: pay 10 coins for this spin
                                ApiRef.get().updateCoin(getApplicationContext(), user.getUid(), userCoin, -10, "spins_play");
                                // For example, a balance of 25 drops to 15 both in the remote
                                // update and locally.
                                userCoin -= 10;
                                tvCoinValues.setText("" + userCoin);
                                findViewById(R.id.lin_finished).setVisibility(View.INVISIBLE);
                                hasMoves = true;
                            }
                        } else {
                            notenoughcoins();
                        }
                    } else {

                        findViewById(R.id.lin_finished).setVisibility(View.INVISIBLE);
                    }
                }
                return hasMoves;
            }
        });
        try {
            // Listens for both general connectivity changes and Wi-Fi state changes, and a failed
            // registration is ignored.
            IntentFilter in = new IntentFilter();
            in.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            in.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
            registerReceiver(mBroadcastReceiver, in);
        } catch (Exception e) {
        }

        // Second of the two completions that loadDone waits for, so the loading animation shows
        // for at least 5 seconds even when the spin data arrives sooner.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!isDestroyed() && !destroy && !isFinishing()) {
                    loadDone();
                }
            }
        }, 5000);

    }

    @Override
    protected void onStart() {
        super.onStart();

        // The user is re-read on every start so that a sign-in or sign-out made elsewhere is
        // picked up when the screen returns.
        user = mAuth.getCurrentUser();
        if (user != null) {
            onUserLogin();
            loadUser();
        } else {
            findViewById(R.id.lin_login).setVisibility(View.VISIBLE);
        }
    }

    // The game is shown once both the spin data load and the startup delay have finished
    private void loadDone() {
        // The fade-in runs only on the call that makes the counter exactly 2, and later calls only
        // refresh the login panel and the spin label.
        counter++;
        if (counter == 2) {
            bounceAnim.cancel();
            mGameLayout.startBounce();
            // Cross-fades over one second, raising the game's alpha from 0 to 1 while the loading
            // view goes from 1 to 0, then removes the loading view from layout.
            ValueAnimator anim = ValueAnimator.ofFloat(0, 1);
            anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    float fraction = animation.getAnimatedFraction();
                    gamePlay.setAlpha(fraction);
                    loadingView.setAlpha(1 - fraction);
                }
            });
            anim.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    loadingView.setVisibility(View.GONE);
                }
            });
            anim.setDuration(1000);
            anim.start();
            // The game view is made visible right away, at the alpha the fade starts from, so the
            // fade can show it.
            gamePlay.setVisibility(View.VISIBLE);
        }
        if (counter >= 2) {
            if (user != null) {
                findViewById(R.id.lin_login).setVisibility(View.INVISIBLE);
                boolean hasMoves = spinHelper.hasMoves();
                if (!hasMoves) {
                    findViewById(R.id.lin_finished).setVisibility(View.VISIBLE);
                }
                tvSpinLeft.setVisibility(View.VISIBLE);
                spinHelper.setText(tvSpinLeft);
            } else {
                tvSpinLeft.setVisibility(View.INVISIBLE);
                findViewById(R.id.lin_login).setVisibility(View.VISIBLE);
            }
        }
    }

    private void signIn() {
        // Sign-in is skipped silently when offline or before the client exists, and the result
        // comes back in onActivityResult.
        if (isOffline() || mGoogleSignInClient == null) {
            return;
        }
        Intent signInIntent = mGoogleSignInClient.getSignInIntent();
        startActivityForResult(signInIntent, RC_SIGN_IN);
    }

    private void showLoginDialog() {
        final Dialog dialog = new Dialog(BaseLuckySpinActivity.this);
        // A transparent window background lets the inflated layout set the dialog's visible shape.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        View view = getLayoutInflater().inflate(R.layout.dialog_login, null);
        dialog.setContentView(view);
        SignInButton signInbtn = view.findViewById(R.id.sign_in_button);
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
        // Showing is posted to the UI thread so the method can be called from any thread.
        BaseLuckySpinActivity.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                dialog.show();
            }
        });

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only results for the Google sign-in request are handled, and a sign-in failure is logged
        // with no message shown to the user.
        if (requestCode == RC_SIGN_IN) {
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
            try {
                GoogleSignInAccount account = task.getResult(ApiException.class);
                firebaseAuthWithGoogle(account);
            } catch (ApiException e) {
                Log.w("Login", "Google sign in failed", e);
            }
        }
    }

    private void firebaseAuthWithGoogle(GoogleSignInAccount acct) {
        if (mAuth == null || isOffline()) {
            return;
        }
        showProgressDialog();
        // Builds the Firebase credential from the Google ID token alone, with no access token.
        AuthCredential credential = GoogleAuthProvider.getCredential(acct.getIdToken(), null);
        // Passing the activity scopes the listener to this activity's lifecycle.
        mAuth.signInWithCredential(credential).addOnCompleteListener(this, new OnCompleteListener<AuthResult>() {
            @Override
            public void onComplete(Task<AuthResult> task) {
                if (task.isSuccessful()) {
                    tvSpinLeft.setVisibility(View.VISIBLE);
                    tvSpinLeft.setText(R.string.cn_loading);
                    findViewById(R.id.lin_login).setVisibility(View.INVISIBLE);
                    user = mAuth.getCurrentUser();
                    // The Firebase uid is stored locally before the profile load, and it is
                    // cleared to an empty id on failure.
                    UserSettings.get(getApplicationContext()).setUserId(user.getUid());
                    ApiRef.get().loadUser(BaseLuckySpinActivity.this.getApplicationContext(), user, new IOnUserUpdateListener() {
                        @Override
                        public void onUserUpdate(User user) {
                            if (!destroy) {
                                hideProgressDialog();
                                loadUser();
                                onUserLogin();
                                // After the profile loads, the coin balance, the subclass login
                                // hook and the spin data are refreshed in that order; on error
                                // only the balance is reloaded and spin data is not
                                // re-initialised.
                                spinHelper.init();
                            }
                        }

                        @Override
                        public void onError(String message) {
                            if (!destroy) {
                                hideProgressDialog();
                                loadUser();
                            }
                        }
                    });

                } else {
                    if (!destroy) {
                        Toast.makeText(getApplicationContext(), "Authentication Failed.", Toast.LENGTH_LONG).show();
                        loadUser();
                        UserSettings.get(getApplicationContext()).setUserId("");
                        // Clears the user, so the following loadUser fetches nothing.
                        updateUI(null);
                        hideProgressDialog();
                    }
                }

            }
        });
    }


    /**
     * Replaces the current user and reloads the balance, which does nothing when the user is null.
     */
    private void updateUI(final FirebaseUser user) {
        this.user = user;
        loadUser();
    }

    private void loadUser() {

        if (user != null) {
            // Registers a coin listener under the same key that onDestroy removes, and each
            // reported value replaces both the label and userCoin.
            ApiRef.get().loadUserCoin(user.getUid(), "Lucky_Spin", new IOnUserCoinUpdateListener() {
                @Override
                public void onUserCoinUpdate(long coin) {
                    tvCoinValues.setText("" + coin);
                    userCoin = coin;

                }

                @Override
                public void onError(String message) {

                }
            });
        }
    }


    /**
     * The dialog is created once and reused on later calls.
     */
    public void showProgressDialog() {
        if (mProgressDialog == null) {
            mProgressDialog = new ProgressDialog(BaseLuckySpinActivity.this);
            mProgressDialog.setMessage(getString(R.string.cn_loading));
            mProgressDialog.setIndeterminate(true);
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mProgressDialog.show();
            }
        });
    }

    public void hideProgressDialog() {
        // Dismissing after teardown is skipped, so onDestroy must call this before setting
        // destroy.
        if (!destroy && mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
    }

    private boolean isOffline() {
        return !ContestUtils.isNetworkAvailable(getApplicationContext());
    }

    private void notenoughcoins() {
        new AlertDialog.Builder(BaseLuckySpinActivity.this)
                .setTitle(R.string.cn_redeem_dl_title_less_coin)
                .setMessage(R.string.cn_less_coin)
                .setPositiveButton(android.R.string.ok, null)
                .create()
                .show();
    }

    /**
     * Shows the reward dialog, sends the old balance and the delta to the server, then updates the
     * local balance; for example, 120 plus 50 shows 170.
     */
    private void onCoinEarn(long coin) {
        View viewCoin = showCoinEarnDialog(coin);
        ApiRef.get().updateCoin(BaseLuckySpinActivity.this, user.getUid(), userCoin, coin, "spins_earns");
        // findViewById returns null if the dialog layout lacks that view, so the result is checked
        // before use.
        if (viewCoin != null) {
            viewCoin.setVisibility(View.VISIBLE);
        }
        userCoin += coin;
        tvCoinValues.setText("" + userCoin);
    }

    /**
     * Builds and shows a non-cancelable dialog with the amount won, and returns its inner layout
     * for the caller to make visible.
     */
    public View showCoinEarnDialog(long coin) {
        final Dialog dialog = new Dialog(BaseLuckySpinActivity.this);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(false);
        View view = getLayoutInflater().inflate(R.layout.dialog_spin_coin, null);

        TextView tv = view.findViewById(R.id.tv_coin_vales);
        tv.setText(getString(R.string.cn_n_coins, coin));

        view.findViewById(R.id.btn_dialog_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (dialog.isShowing()) {
                    dialog.cancel();
                }
            }
        });
        dialog.setContentView(view);
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                dialog.show();
            }
        });
        return view.findViewById(R.id.lin_layout);
    }

    public void showNoPrizeDialog() {
        final Dialog dialog = new Dialog(BaseLuckySpinActivity.this);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(false);
        View view = getLayoutInflater().inflate(R.layout.dialog_sp_noprize, null);
        // The dialog cannot be cancelled with back, so these two buttons are its only ways out.
        view.findViewById(R.id.tv_no_thanks).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }
            }
        });
        view.findViewById(R.id.ib_spdl_play_again).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }
                // Play again starts another spin at once through the game layout and hides the
                // finished panel.
                mGameLayout.onSpinClick();
                findViewById(R.id.lin_finished).setVisibility(View.INVISIBLE);
            }
        });
        dialog.setContentView(view);
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                dialog.show();
            }
        });
    }

    public void showNoFreeSpinDialog() {
        final Dialog dialog = new Dialog(BaseLuckySpinActivity.this);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(false);
        View view = getLayoutInflater().inflate(R.layout.dialog_sp_nofree_spin, null);
        final CheckBox ch = view.findViewById(R.id.check_rule);

        // The opt-out checkbox is shown only while the dialog is still enabled in UserSettings.
        ch.setVisibility(UserSettings.get().canShowDialogOutofFreeSpin() ? View.VISIBLE : View.GONE);
        view.findViewById(R.id.tv_no_thanks).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checking the box turns the dialog off, so later out-of-free-spin spins go
                // straight to the 10-coin charge in canUserSpin.
                if (ch.isChecked()) {
                    UserSettings.get().setCanShowDialogOutofFreeSpin(false);
                }
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }
            }
        });
        view.findViewById(R.id.ib_spdl_play_again).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (ch.isChecked()) {
                    UserSettings.get().setCanShowDialogOutofFreeSpin(false);
                }
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }
                findViewById(R.id.lin_finished).setVisibility(View.INVISIBLE);
                // The 10-coin charge is taken before the spin starts; when the balance is below
                // 10, playForce charges nothing and the spin is still requested.
                playForce();
                mGameLayout.onSpin();
            }
        });
        dialog.setContentView(view);
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                dialog.show();
            }
        });
    }


    @Override
    public void onBackPressed() {
        // Back first dismisses the ad-loading overlay if it is visible, and only otherwise leaves
        // the screen.
        if (findViewById(R.id.layout_ad_loading).getVisibility() == View.VISIBLE) {
            findViewById(R.id.layout_ad_loading).setVisibility(View.GONE);
        } else {
            super.onBackPressed();
        }
    }

    private ObjectAnimator anim;

    /**
     * Shows the ad-loading overlay with an endlessly rotating background, one full turn every 3
     * seconds, then asks the subclass to load an ad.
     */
    private void onAd() {
        findViewById(R.id.layout_ad_loading).setVisibility(View.VISIBLE);
        // The rotation animator is created once and restarted on later ads.
        if (anim == null) {
            ImageView img = findViewById(R.id.cn_sp_bg_overlay);
            anim = ObjectAnimator.ofFloat(img, "rotation", 0, 360);
            anim.setDuration(3000);
            anim.setRepeatCount(ObjectAnimator.INFINITE);
            anim.setInterpolator(new LinearInterpolator());
        }

        anim.start();
        loadAd();
    }

    /**
     * Subclasses call this when the ad is ready to show, which stops the rotation and hides the
     * overlay; final keeps that contract fixed.
     */
    protected final void onShowAd() {
        if (anim != null) {
            anim.cancel();
        }
        findViewById(R.id.layout_ad_loading).setVisibility(View.GONE);
    }

    /**
     * Queried by SpinHelper through its hasAdAvailable override.
     */
    protected abstract boolean hasAdAvailable();

    protected abstract void loadAd();

    /**
     * Called from onStart for an existing user and after the user profile loads following sign-in.
     */
    protected abstract void onUserLogin();


    /**
     * Charges 10 coins only when the balance covers them, both remotely and in the local label.
     */
    private void playForce() {
        if (userCoin >= 10) {
            ApiRef.get().updateCoin(getApplicationContext(), user.getUid(), userCoin, -10, "spins_play");
            userCoin -= 10;
            tvCoinValues.setText("" + userCoin);
        }


    }

    /**
     * Returning false makes the watch-ad button show the ads-not-ready message.
     */
    protected abstract boolean loadWatchAd();

    /**
     * Subclasses call this after an ad finishes, to add spins through SpinHelper.
     */
    void onWatchAdComplete() {
        spinHelper.addTotalForAd();
    }
}
