/*
 * Runs a spin-the-wheel session with a quota of free spins plus extra spins earned by watching
 * ads, and stores the counts through ApiRef. The constructor first fixes a 20-entry outcome
 * sequence. init then checks the network, compares device time with server time, and loads or
 * renews the free-spin record. After that, loadAdSpin loads the ad-spin record and calls
 * onLoadDone, and any failure on the way calls onLoadError. mSpin and mAdSpin stay null until
 * loading succeeds, so the query methods return false or 0 before then, and onSpin reads outcomes
 * in order using the played count of whichever quota is in use.
 */
package com.welrovan.smart.android.contest.utils;

import android.app.Activity;
import android.widget.TextView;

import com.welrovan.smart.android.contest.R;
import com.welrovan.smart.android.contest.interfaces.IOnLoadCurrentTime;
import com.welrovan.smart.android.contest.interfaces.IOnLoadSpinAdListener;
import com.welrovan.smart.android.contest.interfaces.IOnLoadSpinListener;
import com.welrovan.smart.android.contest.model.Spin;
import com.welrovan.smart.android.contest.model.WatchAdSpin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;

public abstract class SpinHelper {
    /**
     * Cap on totalAdCount: canWatchAd turns false at this count, and addTotalForAd tells the
     * server when the count reaches it.
     */
    private static final int MAX_AD_COIN = 3; // max 3 times
    /**
     * Number of free spins a newly created Spin record is given as its total.
     */
    private static final int MAX_COINT_START = 20; // max 20 times
    /**
     * 21600000 ms is six hours and 900000 ms is fifteen minutes.
     */
    public static final long TIME_RENEW_INTERVAL = 21600000;
    public static final long TIME_RENEW_INTERVAL_AD = 900000;

    /**
     * Arrays.asList allows element swaps, so Collections.shuffle works on it in place; the shuffle
     * gives each instance its own order of the four coin labels.
     */
    private final List<String> coinsList = Arrays.asList("15C", "10C", "5C", "20C");
    private WatchAdSpin mAdSpin;
    private Spin mSpin;
    /**
     * Filled once by guessOutput with 20 labels, each a coin label, "NONE", or "AD1" to "AD3";
     * onSpin indexes it modulo its size.
     */
    private List<String> calculateOutput = new ArrayList<>();
    private String userId;

    private final Activity activity;

    public SpinHelper(Activity activity) {
        // guessOutput needs no activity, so it can run before the field is set; init reads
        // activity and must follow the assignment.
        guessOutput();

        this.activity = activity;
        init();
    }

    /**
     * Each step is asynchronous and runs only after the previous one succeeds: server time, then
     * the free-spin record, then the ad record.
     */
    public void init() {
        userId = UserSettings.get(activity).getUserId();
        // UserSettings returns "" rather than null when no id is stored, so the isEmpty check
        // covers a missing user.
        if (userId == null || userId.isEmpty() || !ContestUtils.isNetworkAvailable(activity.getApplicationContext())) {
            onLoadError();
        } else {
            ApiRef.get().loadCurrentTime(userId, new IOnLoadCurrentTime() {
                @Override
                public void onTimeFetched(long timeInMs) {
                    // Closes the activity when the device clock is more than five minutes ahead of
                    // server time, and then neither onLoadDone nor onLoadError fires. For example,
                    // a device 10 minutes ahead gives 600000 > 300000. A device clock behind
                    // server time gives a negative difference and passes.
                    if (System.currentTimeMillis() - timeInMs > 5 * 60 * 1000) {
                        //do not allow user to change the device time
                        activity.finish();
                    } else {
                        // Network is checked again because this callback runs some time after the
                        // first check.
                        if (!ContestUtils.isNetworkAvailable(activity.getApplicationContext())) {
                            onLoadError();
                        } else {
                            ApiRef.get().loadLatestSpin(userId, new IOnLoadSpinListener() {
                                @Override
                                public void onSpinFound(Spin spin) {
                                    // && binds tighter than ||, so a record is renewed only when
                                    // none exists, or when it is fully played and server time is
                                    // past its expire time; a used-up record that has not yet
                                    // expired is kept as it is.
                                    if (spin == null || spin.getPlayed() >= spin.getTotal() && timeInMs > spin.getExpireTime()) {
                                        //renew the spin
                                        spin = new Spin();
                                        spin.setTotal(MAX_COINT_START);
                                        spin.setStartTime(timeInMs);
                                        spin.setExpireTime(0);
                                        ApiRef.get().addNewSpin(userId, spin);
                                    }

                                    mSpin = spin;
                                    // The ad record is loaded only after mSpin is set, so both are
                                    // in place when onLoadDone runs.
                                    loadAdSpin(timeInMs);
                                }

                                @Override
                                public void onError(String s) {
                                    onLoadError();
                                }
                            });
                        }
                    }
                }
            });
        }
    }

    private void loadAdSpin(final long timeInMs) {
        if (!ContestUtils.isNetworkAvailable(activity.getApplicationContext())) {
            onLoadError();
        } else {
            ApiRef.get().loadLatestSpinAd(userId, new IOnLoadSpinAdListener() {
                @Override
                public void onSpinFound(WatchAdSpin watchAdSpin) {
                    // Compares against server time; an expire time of 0 is below any positive
                    // time, so such a record is reset here as well.
                    if (timeInMs > watchAdSpin.getExpireTime()) { //expired
                        watchAdSpin.setPlayed(0);
                        watchAdSpin.setTotalAdCount(0);
                        watchAdSpin.setExpireTime(0);
                        ApiRef.get().resetAdWatch(userId);
                    }
                    mAdSpin = watchAdSpin;
                    // Reached only on this success path, which makes it the single place where
                    // onLoadDone is called.
                    onLoadDone();
                }

                @Override
                public void onError(String s) {
                    onLoadError();
                }
            });
        }
    }

    /**
     * Returns true while fewer than three ads have been credited. At the cap, if a positive expire
     * time has passed by the device clock, it clears the counts both locally and on the server and
     * allows watching again.
     */
    public boolean canWatchAd() {
        if (mAdSpin != null) {
            boolean canPlay = mAdSpin.getTotalAdCount() < MAX_AD_COIN;
            if (!canPlay && mAdSpin.getExpireTime() > 0 && System.currentTimeMillis() > mAdSpin.getExpireTime()) {
                ApiRef.get().resetAdWatch(userId);
                mAdSpin.setExpireTime(0);
                mAdSpin.setTotalAdCount(0);
                mAdSpin.setPlayed(0);
                return true;
            }

            return canPlay;
        }

        return false;
    }

    /**
     * True only while free spins remain.
     */
    public boolean shouldShowWatchAdButton() {
        return mSpin != null && mSpin.getPlayed() < mSpin.getTotal();
    }

    /**
     * Free spins count first; once they are used up, earned ad spins that have not yet been played
     * count as moves. For example, free 20/20 with ad played 1 of 2 gives true.
     */
    public boolean hasMoves() {
        if (mSpin != null) {
            boolean hasFree = mSpin.getPlayed() < mSpin.getTotal();
            if (!hasFree) {
                //has ad coin as moves
                if (mAdSpin != null) {
                    return mAdSpin.getPlayed() < mAdSpin.getTotalAdCount();
                }
                return false;
            }

            return true;
        }

        return false;
    }

    public abstract void onLoadDone();
    public abstract void onTotalChanged();
    public abstract void onLoadError();

    //return true once the free spins are used up and earned ad spins remain
    public boolean isUsingLife() {
        // With mSpin null, the answer rests on the ad record alone, unlike hasMoves, which returns
        // false in that case.
        if (mSpin != null){
            if (mSpin.getPlayed() < mSpin.getTotal()) {
                return false;
            }
        }

        if (mAdSpin != null) {
            return mAdSpin.getPlayed() < mAdSpin.getTotalAdCount();
        }

        return false;
    }

    private void guessOutput() {
        Random random = new Random();
        Collections.shuffle(coinsList);

        // first 10 moves: one coin prize in the last five slots,
        // another in the first two slots, the rest ads or nothing
        int index = 5 + random.nextInt(5);
        int index2 = random.nextInt(2);
        for (int i = 0; i < 10; i++) {
            if (index == i) {
                calculateOutput.add(coinsList.get(1));
            } else if (index2 == i) {
                calculateOutput.add(coinsList.get(0));
            } else {
                // Filler: 0 gives "NONE", a 1-in-4 chance, and 1 to 3 give "AD1" to "AD3".
                int rand = random.nextInt(4);
                if (rand == 0) {
                    calculateOutput.add("NONE");
                } else {
                    calculateOutput.add("AD" + rand);
                }
            }
        }

        // next 10 moves: one coin prize in the first five slots,
        // another in the last five slots
        index = random.nextInt(5);
        index2 = 5 + random.nextInt(5);
        for (int i = 0; i < 10; i++) {
            if (index == i) {
                calculateOutput.add(coinsList.get(2));
            } else if (index2 == i) {
                calculateOutput.add(coinsList.get(3));
            } else {
                int rand = random.nextInt(4);
                if (rand == 0) {
                    calculateOutput.add("NONE");
                } else {
                    calculateOutput.add("AD" + rand);
                }
            }
        }
    }

    /**
     * Returns the label for this spin and advances the played count of the quota in use. Free
     * spins read entry played % 20; for example, played 7 returns entry 7 and stores 8. Ad spins
     * read from their own played count, so they start again at entry 0.
     */
    public String onSpin() {
        String output = "NONE";
        if (mSpin == null && mAdSpin == null) {
            //do nothing
            return output;
        } else {
            boolean usingLife = isUsingLife();
            if (usingLife) {
                //using ads
                output = calculateOutput.get(mAdSpin.getPlayed() % calculateOutput.size());
                mAdSpin.setPlayed(mAdSpin.getPlayed() + 1);
                // contains("AD") matches only the "AD1" to "AD3" labels, since no coin label or
                // "NONE" contains it.
                if (!hasAdAvailable() && output.contains("AD")) {
                    //there is no ad available, we cannot place an ad
                    output = "NONE";
                }

                ApiRef.get().updateSpinPlayedAd(userId, mAdSpin.getPlayed());
            } else {
                if (mSpin == null) {
                    //not usingLife and only ad was valid
                    return output;
                }

                output = calculateOutput.get(mSpin.getPlayed() % calculateOutput.size());
                mSpin.setPlayed(mSpin.getPlayed() + 1);
                // once all free spins are played, the expire time must be set
                boolean updateExpired = mSpin.getPlayed() >= mSpin.getTotal();
                if (updateExpired) {
                    if (output.contains("AD")) {
                        // rand is 1..9, and values 1 to 3 (3 in 9) become coinsList.get(1..3); for
                        // example, rand 2 gives the coin label at position 2, and position 0 is
                        // never picked here.
                        int rand = new Random().nextInt(9) + 1;
                        if (rand < 4) {
                            //3 out of 9 chance to turn the last free ad result into a coin prize
                            output = coinsList.get(rand % 4);
                        }
                    }
                }

                // Runs after the coin swap, so an ad outcome that was turned into coins is not
                // cleared.
                if (!hasAdAvailable() && output.contains("AD")) {
                    //there is no ad available, we cannot place an ad
                    output = "NONE";
                }
                ApiRef.get().updateSpinPlayed(userId, mSpin);
                if (updateExpired) {
                    // Sent after the played count is saved, keyed by the record's start time.
                    ApiRef.get().updateSpinExpired(userId, mSpin.getStartTime());
                }
            }
        }

        return output;
    }

    public abstract boolean hasAdAvailable();

    /**
     * Credits one earned ad spin, saves it, and notifies the subclass. It then tells the server
     * whether the cap has been reached, for example when the count goes from 2 to 3, and the
     * callback stores the returned time as the ad expire time.
     */
    public void addTotalForAd() {
        if (mAdSpin != null) {
            mAdSpin.setTotalAdCount(mAdSpin.getTotalAdCount() + 1);
            ApiRef.get().addSpinTotalAd(userId, mAdSpin.getTotalAdCount());
            onTotalChanged();

            ApiRef.get().updateSpinExpiredAd(userId, mAdSpin.getTotalAdCount() == MAX_AD_COIN, new IOnLoadCurrentTime() {
                @Override
                public void onTimeFetched(long timeInMs) {
                    mAdSpin.setExpireTime(timeInMs);
                }
            });
        }
    }

    /**
     * Shows free spins left out of the total with the free-spin icon, and switches to earned ad
     * spins left with the heart icon once free spins are used up.
     */
    public void setText(TextView tv) {
        if (!isUsingLife()) {
            tv.setText(activity.getString(R.string.cn_sp_left_spin, getSpinLeft(), getTotal()));
            tv.setCompoundDrawablesWithIntrinsicBounds(R.drawable.cn_free_spin, 0, 0, 0);
        } else {
            tv.setText(activity.getString(R.string.cn_sp_free_spin, getSpinLeftAd()));
            tv.setCompoundDrawablesWithIntrinsicBounds(R.drawable.cn_ad_life_heart, 0, 0, 0);
        }
    }

    /**
     * Clamped at zero so the display never shows a negative count.
     */
    private int getSpinLeft() {
        if (mSpin != null) {
            int left = mSpin.getTotal() - mSpin.getPlayed();
            return left > 0 ? left : 0;
        }

        return 0;
    }

    private int getSpinLeftAd() {
        if (mAdSpin != null) {
            int left = mAdSpin.getTotalAdCount() - mAdSpin.getPlayed();
            return left > 0 ? left : 0;
        }

        return 0;
    }

    /**
     * Time until the ad record expires, by the device clock. For example, 125000 ms gives "2 Min 5
     * Sec" and 45000 ms gives "45 Sec"; a past or zero expire time gives "some time".
     */
    public String getMinuteWatchTime() {
        if (mAdSpin != null) {
            long diff = mAdSpin.getExpireTime() - System.currentTimeMillis();
            String timeToShow = "some time";
            if (diff < 0) {
                timeToShow = "some time";
            } else {
                long sec = diff / 1000;
                long minute = 0;
                if (sec >= 60) {
                    minute = sec / 60;
                    sec = sec - minute * 60;
                }

                timeToShow = minute > 0 ? minute + " Min " + sec + " Sec" : sec + " Sec";
            }

            return timeToShow;
        }

        return "some time";
    }

    /**
     * Before loading completes, the display falls back to the starting quota of 20.
     */
    private int getTotal() {
        return mSpin == null ? MAX_COINT_START :  mSpin.getTotal();
    }
}
