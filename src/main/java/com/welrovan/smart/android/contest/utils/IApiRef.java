/*
 * Declares the backend operations the contest feature uses. These cover loading and updating
 * users, coins, high scores and leaderboards, spins and ad spins, time bonuses, contests,
 * redemptions and transactions. Every method returns void, and most reads hand their result to a
 * listener callback instead. Extending ApiConstants gives implementations the node and key names
 * without qualification.
 */
package com.welrovan.smart.android.contest.utils;

import android.annotation.SuppressLint;
import android.content.Context;

import com.google.firebase.auth.FirebaseUser;
import com.welrovan.smart.android.contest.interfaces.IOnLoadContestListener;
import com.welrovan.smart.android.contest.interfaces.IOnLoadCurrentTime;
import com.welrovan.smart.android.contest.interfaces.IOnLoadRedeemListener;
import com.welrovan.smart.android.contest.interfaces.IOnLoadSpinAdListener;
import com.welrovan.smart.android.contest.interfaces.IOnLoadSpinListener;
import com.welrovan.smart.android.contest.interfaces.IOnLoadTimeBonusListener;
import com.welrovan.smart.android.contest.interfaces.IOnRedemptionsListener;
import com.welrovan.smart.android.contest.interfaces.IOnSnakLeaderboardListener;
import com.welrovan.smart.android.contest.interfaces.IOnTransactionListener;
import com.welrovan.smart.android.contest.interfaces.IOnUserCoinUpdateListener;
import com.welrovan.smart.android.contest.interfaces.IOnUserUpdateListener;
import com.welrovan.smart.android.contest.model.Spin;

public interface IApiRef extends ApiConstants{

    void loadCurrentTimeC(String userId, final IOnLoadCurrentTime onLoadCurrentTime);
    void loadCurrentTime(String userId, final IOnLoadCurrentTime onLoadCurrentTime);

    void loadHighScore(final Context context, String userId);

    void loadsContest(final String userId, final String dateKey,
                      final IOnLoadContestListener onLoadContestListener);

    void loadUserCoin(final String userId, final String key,
                      final IOnUserCoinUpdateListener onUserCoinUpdateListener);

    void removeCoinListener(final String key);

    void addNewScore(final Context context, final String userId, final long score);

    void updateHighScore(final String userId, final long score);

    /**
     * Takes the Firebase Authentication user object. The resulting User or an error message
     * arrives through IOnUserUpdateListener.
     */
    void loadUser(final Context context, final FirebaseUser firebaseUser,
                  final IOnUserUpdateListener onUserUpdateListener);

    @SuppressLint("UnUsed")
    void loadTopCoin(int limit, final IOnSnakLeaderboardListener onSnakLeaderboardListener);

    /**
     * The leaderboard arrives as a HashMap, which has no order, so callers must sort the players
     * themselves if rank matters.
     */
    void loadAllSnakeScores(final IOnSnakLeaderboardListener onSnakLeaderboardListener);

    void loadUserScores(String userId);

    void loadSnakeScoresMore(long score, int limit, final IOnSnakLeaderboardListener onSnakLeaderboardListener);

    void loadSnakeScores(int limit, final IOnSnakLeaderboardListener onSnakLeaderboardListener);

    /**
     * Reuses the coin-update listener, so the score arrives in its long argument.
     */
    void loadMySnakeHighScores(final String userId, final IOnUserCoinUpdateListener listener);

    void updateCoin(Context context, final String userId, final long prevCoin,
                    final long coin, final String key);

    void updateCheckInTime(final String userId);

    void updateSpinPlayed(final String userId, final Spin spin);

    void updateSpinExpired(final String userId, final long startTime);

    void updateSpinExpiredAd(final String userId, boolean played, final IOnLoadCurrentTime functionCall);

    void updateSpinPlayedAd(final String userId, final int played);

    void addNewSpin(final String userId, final Spin spin);

    void addSpinTotalAd(final String userId, final int total);

    void loadLatestSpin(final String userId, final IOnLoadSpinListener spinListener);

    void loadLatestSpinAd(final String userId, final IOnLoadSpinAdListener spinListener);

    void resetAdWatch(final String userId);

    void loadLatestTimeBonus(final String userId, final IOnLoadTimeBonusListener listener);

    void addTimeBonus(final Context context, final String userId, final long userCoin,
                      final IOnLoadTimeBonusListener listener);

    void loadLatestRedeem(final String userId, final IOnLoadRedeemListener listener);

    /**
     * dateKey is the getDateKey day number as a string, and contestKey is a contest key such as those in
     * CONTEST_KEYS. The listener is what triggers addCompleteTask's done callback.
     */
    void addContestCompleted(final Context context, final String userId, final String dateKey,
                             final String contestKey, int coin, final IOnLoadContestListener listener);

    void addSnakeGameBonus(final Context context, final String userId, long userCoin, long coin, long score);

    void loadUserRedemption(final String userId, final IOnRedemptionsListener listener);

    /**
     * UserTranactionsActivity sorts the delivered list with statsComparator and treats onError as
     * an empty list.
     */
    void loadUserTransactions(final String userId, final IOnTransactionListener listener);
}
