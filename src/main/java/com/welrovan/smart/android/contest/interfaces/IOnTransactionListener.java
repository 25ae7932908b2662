package com.welrovan.smart.android.contest.interfaces;

import com.welrovan.smart.android.contest.model.CoinStat;

import java.util.List;

/**
 * Delivers all coin records of a user, or an error message instead.
 */
public interface IOnTransactionListener {
    void onResult(List<CoinStat> stats);
    void onError(String message);
}
