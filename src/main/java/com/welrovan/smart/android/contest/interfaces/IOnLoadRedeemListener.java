package com.welrovan.smart.android.contest.interfaces;

import com.welrovan.smart.android.contest.model.Redeem;

/**
 * Delivers the latest redeem, or an error message instead.
 */
public interface IOnLoadRedeemListener {
    void onRedeemFound(Redeem redeem);
    void onError(String message);
}
