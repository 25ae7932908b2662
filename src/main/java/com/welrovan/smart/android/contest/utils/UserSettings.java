/*
 * Persists user settings in a store named "_user" through AppSettingsBase's typed getters and
 * setters, shared through one lazily created instance. Most keys are prefixed with the current
 * user id, so changing setUserId makes every such getter read a separate set of values. The user
 * id and date key are global. Some setters clamp or drop negative values, and defaults tell a
 * value never stored apart from a stored one.
 */
package com.welrovan.smart.android.contest.utils;

import android.content.Context;

public class UserSettings extends AppSettingsBase implements UserPref {
    /**
     * Null until initInstance or get(context) first runs.
     */
    private static UserPref _instance;

    public UserSettings(Context context) {
        super(context, "_user");
    }

    /**
     * Only the first caller's context is kept; later contexts are ignored.
     */
    public static UserPref initInstance(Context context) {
        if (_instance == null)
            _instance = new UserSettings(context);
        return _instance;
    }

    /**
     * Returns null if no context-taking call has run yet.
     */
    public static UserPref get() {
        return _instance;
    }

    public static UserPref get(Context context) {
        return initInstance(context);
    }

    public String getUserId() {
        // Defaults to "" so callers need no null check.
        return getString("_userid", "");
    }

    public void setUserId(String userId) {
        setString("_userid", userId);
    }

    /**
     * Defaults to true, so the rule is shown until it is set to false for this user.
     */
    public boolean showGameRule() {
        String id = getUserId();
        return getBool(id + "_show_game_rule", true);
    }

    public void setShowGameRule(boolean value) {
        String id = getUserId();
        setBool(id + "_show_game_rule", value);
    }

    public boolean canEarnFromSearch() {
        String id = getUserId();
        return getBool(id + "_can_search_from_search", false);
    }

    public void setCanEarnFromSearch(boolean value) {
        setBool(getUserId() + "_can_search_from_search", value);
    }

    public boolean canEarnBoostPhone() {
        String id = getUserId();
        return getBool(id + "_can_search_from_boost", false);
    }

    public void setCanEarnBoostPhone(boolean value) {
        setBool(getUserId() + "_can_search_from_boost", value);
    }

    public boolean canEarnFromSetTheme() {
        String id = getUserId();
        return getBool(id + "_can_search_from_set_theme", false);
    }

    public void setCanEarnFromSetTheme(boolean value) {
        setBool(getUserId() + "_can_search_from_set_theme", value);
    }

    public boolean canEarnFromSetLocker() {
        String id = getUserId();
        return getBool(id + "_can_search_from_set_lock", false);
    }

    public void setCanEarnFromSetLocker(boolean value) {
        setBool(getUserId() + "_can_search_from_set_lock", value);
    }

    public boolean canEarnBySetDefault() {
        String id = getUserId();
        return getBool(id + "_can_search_from_set_default", false);
    }

    public void setCanEarnBySetDefault(boolean value) {
        setBool(getUserId() + "_can_search_from_set_default", value);
    }

    public long getDateKey() {
        // Global key, so it does not change when the user id changes.
        return getLong("_contest_datekey", 0);
    }

    public void setDateKey(long value) {
        setLong("_contest_datekey", value);
    }

    public long getLatestRedeemExpireTime() {
        String id = getUserId();
        return getLong(id + "_redeem_latest_expire_time", 0);
    }

    public void setLatestRedeemExpireTime(long value) {
        String id = getUserId();
        setLong(id + "_redeem_latest_expire_time", value);
    }

    public long getUserCoin() {
        String id = getUserId();
        // The -1 default marks a balance that was never stored, because the setter turns negatives
        // into 0.
        return getLong(id + "_user_coin", -1);
    }

    public void setUserCoin(long value) {
        String id = getUserId();
        if (value < 0) value = 0;
        setLong(id + "_user_coin", value);
    }

    public boolean canShowAd() {
        // True once the current time passes the stored expire time; with the default of 0, it is
        // true.
        return System.currentTimeMillis() - getLatestRedeemExpireTime() > 0;
    }

    public boolean canShowDialogOutofFreeSpin() {
        String id = getUserId();
        return getBool(id + "_show_nofree_spin_dialog", true);
    }

    public void setCanShowDialogOutofFreeSpin(boolean value) {
        String id = getUserId();
        setBool(id + "_show_nofree_spin_dialog", value);
    }

    public int getLatestRedeemAdFreeDays() {
        String id = getUserId();
        return getInt(id + "_remove_ad_days", 0);
    }

    public void setLatestRedeemAdFreeDays(int value) {
        String id = getUserId();
        setInt(id + "_remove_ad_days", value);
    }

    public long getSnakeHighScore() {
        String id = getUserId();
        return getLong(id + "_snake_score", 0);
    }

    public void setSnakeHighScore(long value) {
        // Negatives are stored as 0.
        if (value < 0) value = 0;
        String id = getUserId();
        setLong(id + "_snake_score", value);
    }

    @Override
    public int getGameUserRank() {
        String id = getUserId();
        // -1 means no rank has been stored, because the setter below ignores negative values.
        return getInt(id + "_snake_game_rank", -1);
    }

    @Override
    public void setGameUserRank(int value) {
        if (value < 0) return;

        String id = getUserId();
        setInt(id + "_snake_game_rank", value);
    }
}
