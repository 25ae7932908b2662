/*
 * Callback for a leaderboard load: players keyed by string, or an error message.
 */
package com.welrovan.smart.android.contest.interfaces;

import com.welrovan.smart.android.contest.model.Player;

import java.util.HashMap;

public interface IOnSnakLeaderboardListener {
    void onResult(HashMap<String, Player> items);
    void onError(String message);
}
