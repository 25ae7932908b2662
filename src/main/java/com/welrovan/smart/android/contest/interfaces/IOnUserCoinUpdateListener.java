/*
 * Callback that delivers a long coin value or an error message.
 */
package com.welrovan.smart.android.contest.interfaces;

public interface IOnUserCoinUpdateListener {
    void onUserCoinUpdate(long coins);
    void onError(String message);
}
