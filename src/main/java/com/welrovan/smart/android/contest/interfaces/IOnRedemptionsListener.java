package com.welrovan.smart.android.contest.interfaces;

import com.welrovan.smart.android.contest.model.Redeem;

import java.util.List;

/**
 * Delivers all redeems of a user, or an error message instead.
 */
public interface IOnRedemptionsListener {
    void onResult(List<Redeem> redeems);
    void onError(String message);
}
