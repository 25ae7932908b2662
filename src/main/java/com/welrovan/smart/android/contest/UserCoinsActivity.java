/*
 * Lets a signed-in user spend coins on ad-free periods of 3, 15, 45 or 90 days, or on a lifetime
 * option. The balance is shown from the local UserSettings cache first, then kept current by a
 * Firebase listener on the user's userCoin node, which updates mUserCoin. A tap picks the price
 * and duration, and dialogs then check for a running period and enough coins before asking for
 * confirmation. On confirmation, redeemCoins compares the local clock with a fetched time, writes
 * a Redeem record, stores the new expiry locally and debits the balance through ApiRef.updateCoin.
 */
package com.welrovan.smart.android.contest;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.welrovan.smart.android.contest.interfaces.IOnLoadCurrentTime;
import com.welrovan.smart.android.contest.model.Redeem;
import com.welrovan.smart.android.contest.utils.AlertDialog;
import com.welrovan.smart.android.contest.utils.ApiRef;
import com.welrovan.smart.android.contest.utils.UserSettings;

public class UserCoinsActivity extends Activity implements View.OnClickListener {

    private TextView tvUserCoins;
    private FirebaseAuth mAuth;
    private FirebaseUser mUser;

    /**
     * Balance used for the sufficiency check and for the debit. It is set from the cache in
     * loadUser and again on every database change.
     */
    private long mUserCoin = 0;

    /**
     * Durations in milliseconds: 3 days is 3 × 86,400,000 = 259,200,000. The lifetime option uses
     * 365 days.
     */
    private static final long EXPIRE_REDEEM_3DAYS = 3L * 24L * 60L * 60L * 1000L;
    private static final long EXPIRE_REDEEM_15DAYS = 15L * 24L * 60L * 60L * 1000L;
    private static final long EXPIRE_REDEEM_45DAYS = 45L * 24L * 60L * 60L * 1000L;
    private static final long EXPIRE_REDEEM_90DAYS = 90L * 24L * 60L * 60L * 1000L;
    private static final long EXPIRE_REDEEM_UNLIMITED = 365L * 24L * 60L * 60L * 1000L;

    /**
     * Coin prices. getDayFromCoin relies on each price being distinct to map a stored record back
     * to its duration.
     */
    private static final long REDEEM_3DAYS = 2500;
    private static final long REDEEM_15DAYS = 5000;
    private static final long REDEEM_45DAYS = 10000;
    private static final long REDEEM_90DAYS = 100000;
    private static final long REDEEM_UNLIMITED = 2000000;

    /**
     * Maps an exact price back to its day count: 5000 gives 15, REDEEM_UNLIMITED gives 0, and any
     * other amount, such as 4999, gives -1.
     */
    public static int getDayFromCoin(long coins){
        if(coins == REDEEM_3DAYS){
            return 3;
        }else if(coins == REDEEM_15DAYS){
            return 15;
        }else if(coins == REDEEM_45DAYS){
            return 45;
        }else if(coins == REDEEM_90DAYS){
            return 90;
        }else if(coins == REDEEM_UNLIMITED){
            return 0;
        }
        return -1;
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_coins);


        tvUserCoins = (TextView) findViewById(R.id.tv_user_coin_value);
        mAuth = FirebaseAuth.getInstance();

        findViewById(R.id.im_redeem_3days).setOnClickListener(this);
        findViewById(R.id.im_redeem_15days).setOnClickListener(this);
        findViewById(R.id.im_redeem_45days).setOnClickListener(this);
        findViewById(R.id.im_redeem_90days).setOnClickListener(this);
        findViewById(R.id.im_redeem_lifetime).setOnClickListener(this);

        findViewById(R.id.ib_action_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        loadUser();
    }

    private void loadUser() {
        if (mAuth != null) {
            final FirebaseUser user = mAuth.getCurrentUser();
            if (user != null) {
                mUser = user;
                mUserCoin = UserSettings.get(getApplicationContext()).getUserCoin();
                // A negative cached balance is shown and used as 0.
                if (mUserCoin < 0)
                    mUserCoin = 0;
                tvUserCoins.setText(mUserCoin + "");

                DatabaseReference mDatabase = FirebaseDatabase.getInstance().getReference().child("Users");
                DatabaseReference ref = mDatabase.child(user.getUid()).child("User").child("userCoin");
                // keepSynced keeps this node cached and refreshed locally, so the listener can
                // report the last known value while offline.
                ref.keepSynced(true);
                ref.addValueEventListener(new ValueEventListener() {

                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        // A missing node leaves the cached balance in place rather than resetting
                        // it to 0.
                        if (dataSnapshot.exists()) {
                            long coins = dataSnapshot.getValue(Long.class);
                            mUserCoin = coins;
                            tvUserCoins.setText("" + mUserCoin);
                        }
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {

                    }
                });

            } else {
                // Without a signed-in user the screen shows 0. onClick then shows the no-login
                // dialog, because it checks the current user again itself.
                mUser = null;
                tvUserCoins.setText("0");
            }
        }
    }

    @Override
    public void onClick(View view) {
        if(mAuth != null && mAuth.getCurrentUser() != null){
            long coins = 0;
            long expreTime = 0;
            // Expiry time of the last redemption saved on this device.
            long alreadyTime = UserSettings.get(getApplicationContext()).getLatestRedeemExpireTime();
            int days = 0;
            int id = view.getId();
            if (id == R.id.im_redeem_3days) {
                coins = REDEEM_3DAYS;
                days = 3;
                expreTime = EXPIRE_REDEEM_3DAYS;
            } else if (id == R.id.im_redeem_15days) {
                coins = REDEEM_15DAYS;
                days = 15;
                expreTime = EXPIRE_REDEEM_15DAYS;
            } else if (id == R.id.im_redeem_45days) {
                coins = REDEEM_45DAYS;
                days = 45;
                expreTime = EXPIRE_REDEEM_45DAYS;
            } else if (id == R.id.im_redeem_90days) {
                coins = REDEEM_90DAYS;
                days = 90;
                expreTime = EXPIRE_REDEEM_90DAYS;
            } else if (id == R.id.im_redeem_lifetime) {
                coins = REDEEM_UNLIMITED;
                // Lifetime is passed as -1 days, and redeemCoins stores that value locally after a
                // successful write.
                days = -1;
                expreTime = EXPIRE_REDEEM_UNLIMITED;
            }

            // A stored expiry still in the future means an ad-free period is running, so the user
            // must confirm before buying another; the coin check happens only after that
            // confirmation. An expiry of 0 or in the past goes straight to the coin check.
            if((System.currentTimeMillis() - alreadyTime) < 0){
                alreadyAdFreeAlert(coins, expreTime, days);
            }else{
                // Compared against the balance as currently held. For example, 4,000 coins against
                // the 5,000 price shows the insufficient dialog.
                if(mUserCoin < coins){
                    showInsufficientAlert();
                }else{
                    redeemCoinsAlert(coins, expreTime, days);
                }
            }
        }else{
            showNoLoginAlert();
        }
    }

    private void showInsufficientAlert() {
        new AlertDialog.Builder(UserCoinsActivity.this)
                .setTitle(R.string.cn_redeem_dl_title_less_coin)
                .setMessage(R.string.cn_redeem_dl_msg_less_coin)
                .setPositiveButton(android.R.string.ok, null).create().show();
    }

    /**
     * Confirming here repeats the coin check from onClick, because the balance can change while
     * the dialog is open.
     */
    private void alreadyAdFreeAlert(final long coins, final long expreTime, final int days) {
        new AlertDialog.Builder(UserCoinsActivity.this)
                .setTitle(R.string.cn_redeem_dl_title_already)
                .setMessage(R.string.cn_redeem_dl_msg_already)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        if(mUserCoin < coins){
                            showInsufficientAlert();
                        }else{
                            redeemCoinsAlert(coins, expreTime, days);
                        }
                    }
                })
                .setNegativeButton(android.R.string.no, null).create().show();
    }

    private void showNoLoginAlert() {
        new AlertDialog.Builder(UserCoinsActivity.this)
                .setTitle(R.string.cn_redeem_dl_title_nologin)
                .setMessage(R.string.cn_redeem_dl_msg_nologin)
                .setPositiveButton(android.R.string.ok, null).create().show();
    }

    public void redeemCoinsAlert(final long coins, final long expireTime, final int days) {
        // The price is the format argument of the message. The yes button starts redeemCoins with
        // the same price, duration and day count.
        new AlertDialog.Builder(UserCoinsActivity.this)
                .setTitle(R.string.cn_redeem_dl_title_redeem)
                .setMessage(getString(R.string.cn_redeem_dl_msg_redeem, coins))
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        redeemCoins(coins, expireTime, days);
                    }
                })
                .setNegativeButton(android.R.string.no, null).create().show();
    }

    private void redeemCoins(final long coins, final long expireTime, final int days) {
        ApiRef.get().loadCurrentTime(mUser.getUid(), new IOnLoadCurrentTime() {
            @Override
            public void onTimeFetched(final long time) {
                // Local time when the fetched time arrives. It becomes the record's start time and
                // the base of its expiry.
                final long cTime = System.currentTimeMillis();
                // Only redeem when the local clock is within a minute of the fetched time
                if ((cTime - time) < 60000L) {
                    // The clock check is one-sided: a local clock ahead of the fetched time by
                    // 59,999 ms passes, one ahead by 60,000 ms fails, and any local clock behind
                    // it passes. When it fails, nothing is written and no message is shown. A
                    // 15-day redemption at local time T expires at T + 1,296,000,000 ms.
                    final Redeem redeem = new Redeem(coins, cTime, (expireTime + cTime));
                    DatabaseReference mDatabase = FirebaseDatabase.getInstance().getReference();

                    // Records are keyed by the fetched time, so two redemptions reporting the same
                    // fetched time write to the same key.
                    DatabaseReference rootRef = mDatabase.child("Users").child(mUser.getUid()).child("Redeem").child(time + "");
                    rootRef.setValue(redeem, new DatabaseReference.CompletionListener() {
                        @Override
                        public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
                            // The local expiry, the stored day count and the coin debit happen
                            // only after the write succeeds, so a failed write leaves the balance
                            // and local state untouched. updateCoin receives the current balance
                            // and the negative price, with the reason "Redeem".
                            if (databaseError == null) {
                                UserSettings.get(getApplicationContext()).setLatestRedeemExpireTime(redeem.getExpireTime());
                                UserSettings.get(getApplicationContext()).setLatestRedeemAdFreeDays(days);
                                ApiRef.get().updateCoin(getApplicationContext(), mUser.getUid(), mUserCoin, -coins, "Redeem");
                            }
                        }
                    });
                }
            }
        });
    }

}
