/*
 * Holds the database node names and field keys, the contest keys, and the score and coin tables.
 * IApiRef extends this interface, so its implementations inherit these names.
 */
package com.welrovan.smart.android.contest.utils;

public interface ApiConstants {
    String PARENT_USERS = "Users", PARENT_CONTEST = "contest_earn",
            PARENT_SCORES = "scores", PARENT_LEADERBOARD = "leaderboard",
            PARENT_USER = "User", PARENT_REDEEM = "Redeem", PARENT_SPIN_EARN = "spins_earns",
            PARENT_SPIN = "spins", PARENT_LUCKY_SPIN = "lucky_spin",
            PARENT_SPIN_AD = "spins_ads", PARENT_TIME_BONUS = "time_bonus";
    String KEY_USERID = "userId", KEY_COIN = "userCoin", KEY_LASTCHECKTIME = "userLastCheckIn",
            KEY_HIGHSCORE = "snakeHighScore", KEY_JOINING = "joining_bonus", KEY_STARTTIME = "startTime",
            KEY_SNAKE_GAME_SCORE = "snake_game_score", KEY_SPIN_PLAY = "spins_play", KEY_POINT_HISTORY = "coin_stats";

    String CONTEST_KEY_SEARCH = "user_search",
            CONTEST_DAILY_COIN = "daily_checkin",
            CONTEST_KEY_BOOSTPHONE = "boost_phone",
            CONTEST_KEY_SET_THEME = "set_a_theme",
            CONTEST_ENABLE_LOCK_SCREEN = "enable_lock_screen",
            CONTEST_SET_DEFAULT = "set_default";
    /**
     * Holds the same six strings as the CONTEST_ constants above, in this order.
     */
    String[] CONTEST_KEYS = new String[] {
            "daily_checkin", "user_search",
            "boost_phone", "set_a_theme",
            "enable_lock_screen", "set_default"
    };
    String CKEY_TIME = "time";

    /**
     * Parallel to SCORES: _COINS[i] is the coin amount for reaching SCORES[i]. Both arrays must
     * stay the same length, with SCORES descending, for getCoinFromScore to pick the highest
     * threshold met.
     */
    int[] _COINS = new int[] {
            500, 300, 250, 200, 100, 50, 20, 10
    };
    int[] SCORES = new int[] {
            1000, 700, 600, 500, 400, 300, 200, 120
    };

    /**
     * Equals the lowest SCORES threshold, so scores below it earn 0 from getCoinFromScore.
     */
    long MIN_SNAKE_SCORE = 120L;

    // time bonus credit
    int TIME_BONUS_COIN = 50;
    // joining bonus credit
    int JOIN_BONUS_COIN = 20;

}
