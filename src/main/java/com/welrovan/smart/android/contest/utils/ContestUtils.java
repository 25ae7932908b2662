/*
 * Static helpers for the contest feature. They map transaction keys to string resources, supply
 * newest-first comparators, and show custom toasts one at a time through the shared _toast field.
 * They also check connectivity and do day arithmetic on epoch milliseconds, where getDateKey gives
 * a UTC day number and calendarDaysBetween counts local calendar days. getCoinFromScore looks up a
 * coin reward in the ApiConstants tables. addCompleteTask chains the network check, the
 * UserSettings user id and date key, and ApiRef.addContestCompleted, then signals through
 * IOnTaskDone.
 */
package com.welrovan.smart.android.contest.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.os.Build;
import android.text.format.DateUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.welrovan.smart.android.contest.R;
import com.welrovan.smart.android.contest.interfaces.IOnLoadContestListener;
import com.welrovan.smart.android.contest.interfaces.IOnTaskDone;
import com.welrovan.smart.android.contest.model.CoinStat;
import com.welrovan.smart.android.contest.model.Contest;
import com.welrovan.smart.android.contest.model.Redeem;

import java.util.Calendar;
import java.util.Comparator;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

public class ContestUtils {

    /**
     * The toast last shown by any helper here. Each show method cancels it before replacing it, so
     * a new message replaces the old one instead of queuing behind it.
     */
    private static Toast _toast;

    /**
     * Larger times sort first, so times 5 and 9 come out as 9 then 5. Long.compare avoids the
     * overflow that subtracting two longs could cause.
     */
    public static Comparator<CoinStat> statsComparator = new Comparator<CoinStat>() {
        @Override
        public int compare(CoinStat o1, CoinStat o2) {
            return Long.compare(o2.getTime(), o1.getTime());
        }
    };

    /**
     * Same newest-first order, for redemptions.
     */
    public static Comparator<Redeem> redeemComparator = new Comparator<Redeem>() {
        @Override
        public int compare(Redeem o1, Redeem o2) {
            return Long.compare(o2.getTime(), o1.getTime());
        }
    };

    /**
     * The key must not be null, since equals is called on it. Matching is exact and case-sensitive
     * across the contest, KEY_ and PARENT_ names, and any other key falls back to cn_key_other.
     */
    public static int translateKey(String key) {
        if(key.equals(ApiConstants.CONTEST_KEY_BOOSTPHONE)) return R.string.cn_key_use_boost;
        else if(key.equals(ApiConstants.CONTEST_DAILY_COIN)) return R.string.cn_key_use_daily_checkin;
        else if(key.equals(ApiConstants.CONTEST_ENABLE_LOCK_SCREEN)) return R.string.cn_key_use_set_lock;
        else if(key.equals(ApiConstants.CONTEST_KEY_SEARCH)) return R.string.cn_key_use_search;
        else if(key.equals(ApiConstants.CONTEST_KEY_SET_THEME)) return R.string.cn_key_use_set_theme;
        else if(key.equals(ApiConstants.CONTEST_SET_DEFAULT)) return R.string.cn_key_use_set_default;
        else if(key.equals(ApiConstants.KEY_JOINING)) return R.string.cn_key_joining_bonus;
        else if(key.equals(ApiConstants.KEY_SNAKE_GAME_SCORE)) return R.string.cn_key_snake_game;
        else if(key.equals(ApiConstants.PARENT_REDEEM)) return R.string.cn_key_use_redeem;
        else if(key.equals(ApiConstants.PARENT_SPIN_EARN)) return R.string.cn_key_use_spin_earn;
        else if(key.equals(ApiConstants.KEY_SPIN_PLAY)) return R.string.cn_key_use_spin_lost;
        else if(key.equals(ApiConstants.PARENT_TIME_BONUS)) return R.string.cn_key_use_time_reward;
        else return R.string.cn_key_other;
    }

    /**
     * The custom view comes from layout_toast.
     */
    public static void showToast(Context context, int iconId, String message) {
        if(_toast != null) {
            _toast.cancel();
        }
        _toast = new Toast(context);
        View view = LayoutInflater.from(context).inflate(R.layout.layout_toast, null);
        _toast.setView(view);
        View divider = view.findViewById(R.id.devider_toast);
        TextView tv = (TextView) view.findViewById(R.id.message_toast);
        ImageView icon = (ImageView) view.findViewById(R.id.icon_toast);
        // An iconId of 0 means no icon; the icon and divider then keep whatever visibility the
        // layout gives them.
        if(iconId != 0){
            icon.setImageResource(iconId);
            icon.setVisibility(View.VISIBLE);
            divider.setVisibility(View.VISIBLE);
        }
        // Pinned to the top and stretched to full width, 200 pixels down from the top edge.
        _toast.setGravity(Gravity.TOP | Gravity.FILL_HORIZONTAL, 0, 200);
        _toast.setDuration(Toast.LENGTH_LONG);
        tv.setText(message);
        _toast.show();
    }

    /**
     * Returns true at the first network in the CONNECTED state, and false if none is found.
     */
    @SuppressLint("NewApi")
    public static boolean isNetworkAvailable(Context mContext) {
        try {
            ConnectivityManager connectivityManager = (ConnectivityManager)
                    mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
            // Lollipop and later enumerate Network objects; older releases use getAllNetworkInfo.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                Network[] networks = connectivityManager.getAllNetworks();
                NetworkInfo networkInfo;
                for (Network mNetwork : networks) {
                    networkInfo = connectivityManager.getNetworkInfo(mNetwork);
                    if (networkInfo.getState().equals(NetworkInfo.State.CONNECTED)) {
                        return true;
                    }
                }
            } else {
                if (connectivityManager != null) {
                    NetworkInfo[] info = connectivityManager.getAllNetworkInfo();
                    if (info != null) {
                        for (NetworkInfo anInfo : info) {
                            if (anInfo.getState() == NetworkInfo.State.CONNECTED) {
                                return true;
                            }
                        }
                    }
                }
            }
        } catch (Exception error) {
            // Any exception thrown while querying, including a missing service on the newer path,
            // reports no network.
            return false;
        }
        return false;
    }

    /**
     * done must not be null, because it is called when the contest load callback fires.
     */
    public static void addCompleteTask(final Context context, final String key, int coin, final IOnTaskDone done) {
        // Returns without calling done when offline, so the caller gets no signal.
        if(!isNetworkAvailable(context)) return;
        final String userId = UserSettings.get(context).getUserId();
        long dateKey = getDateKey(System.currentTimeMillis());
        // The task is recorded only when today's UTC day number equals the date key stored in
        // UserSettings. On a mismatch, or with no user id, it returns silently.
        if(userId == null || userId.isEmpty() || dateKey != UserSettings.get(context).getDateKey()) return;
        // dateKey goes over as a decimal string: day 19000 is sent as "19000". The loaded contest
        // map is ignored.
        ApiRef.get().addContestCompleted(context, userId, dateKey+"", key, coin, new IOnLoadContestListener() {
            @Override
            public void onContestLoad(HashMap<String, Contest> maps) {
                done.onTaskDone();
            }
        });
    }

    /**
     * Builds two lines: the congratulations text, then "you have got" followed by cn_n_coins
     * formatted with the coin count. It is shown with the coin icon.
     */
    static void showMessageOnCoinEarned(final Context context, final long coin) {
        String message = context.getString(R.string.cn_congratulations)+
                "\n"+context.getString(R.string.cn_you_have_got)+" " +
                context.getString(R.string.cn_n_coins, coin);
        ContestUtils.showToast(context, R.drawable.cn_user_coins, message);
    }

    /**
     * Works like showToast, but the ad-delay icon and the divider are always shown.
     */
    public static void showMessageOnAdTime(final Context context, final String message) {
        if(_toast != null) {
            _toast.cancel();
        }
        _toast = new Toast(context);
        View view = LayoutInflater.from(context).inflate(R.layout.layout_toast, null);
        _toast.setView(view);
        View divider = view.findViewById(R.id.devider_toast);
        TextView tv = (TextView) view.findViewById(R.id.message_toast);
        ImageView icon = (ImageView) view.findViewById(R.id.icon_toast);
        icon.setImageResource(R.drawable.cn_ad_delay);
        icon.setVisibility(View.VISIBLE);
        divider.setVisibility(View.VISIBLE);
        // Pinned to the bottom and full width, with a y offset of -200.
        _toast.setGravity(Gravity.BOTTOM | Gravity.FILL_HORIZONTAL, 0, -200);
        _toast.setDuration(Toast.LENGTH_LONG);
        tv.setText(message);
        _toast.show();
    }

    /**
     * Shows the fixed no-network message in the same bottom toast layout.
     */
    public static void showMessageNoInternet(final Context context) {
        if(_toast != null) {
            _toast.cancel();
        }
        _toast = new Toast(context);
        View view = LayoutInflater.from(context).inflate(R.layout.layout_toast, null);
        _toast.setView(view);
        View divider = view.findViewById(R.id.devider_toast);
        TextView tv = (TextView) view.findViewById(R.id.message_toast);
        ImageView icon = (ImageView) view.findViewById(R.id.icon_toast);
        icon.setImageResource(R.drawable.ic_error_white_18dp);
        // Tints the error icon red.
        icon.setColorFilter(Color.RED, PorterDuff.Mode.SRC_ATOP);
        icon.setVisibility(View.VISIBLE);
        divider.setVisibility(View.VISIBLE);
        _toast.setGravity(Gravity.BOTTOM | Gravity.FILL_HORIZONTAL, 0, -200);
        _toast.setDuration(Toast.LENGTH_LONG);
        tv.setText(R.string.cn_no_network_error);
        _toast.show();
    }

    /**
     * Returns the coin amount for the highest SCORES threshold the score reaches, or 0 below 120.
     */
    static long getCoinFromScore(final long score) {
        long coins = 0;
        // The loop walks from the lowest threshold up, and each match overwrites the result, so
        // the last match wins. For 550, indices 7 to 3 match (120 to 500) and 2 to 0 do not (600
        // to 1000), giving _COINS[3] = 200.
        for (int i = ApiConstants.SCORES.length - 1; i >= 0; i--) {
            if (ApiConstants.SCORES[i] <= score) {
                coins = ApiConstants._COINS[i];
            }
        }
        return coins;
    }
    /**
     * Both times are cut to local midnight, so the result counts calendar-day boundaries, not
     * 24-hour spans. 23:00 to 01:00 the next day gives 1, and two times on the same day give 0.
     */
    public static long calendarDaysBetween(long startMills, long endMillis){
        Calendar startDate = Calendar.getInstance();
        startDate.setTimeInMillis(startMills);
        Calendar endDate = Calendar.getInstance();
        endDate.setTimeInMillis(endMillis);
        startDate.set(Calendar.HOUR_OF_DAY, 0);
        startDate.set(Calendar.MINUTE, 0);
        startDate.set(Calendar.SECOND, 0);
        startDate.set(Calendar.MILLISECOND, 0);
        endDate.set(Calendar.HOUR_OF_DAY, 0);
        endDate.set(Calendar.MINUTE, 0);
        endDate.set(Calendar.SECOND, 0);
        endDate.set(Calendar.MILLISECOND, 0);
        // abs makes the argument order irrelevant; rounding takes up the hour that a daylight-saving
        // change adds to or takes from the span.
        long differenceMillis = Math.abs(endDate.getTimeInMillis() - startDate.getTimeInMillis());
        return Math.round(differenceMillis / (double) TimeUnit.DAYS.toMillis(1));
    }

    /**
     * Whole days since the epoch in UTC, using integer division: 172,800,005 ms gives 2. The key
     * changes at UTC midnight, not local midnight.
     */
    public static long getDateKey(long timeInMills) {
        return timeInMills / DateUtils.DAY_IN_MILLIS;
    }
}
