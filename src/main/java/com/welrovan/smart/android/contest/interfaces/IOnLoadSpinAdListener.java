/*
 * Callback for a WatchAdSpin load, with found and error paths.
 */
package com.welrovan.smart.android.contest.interfaces;

import com.welrovan.smart.android.contest.model.WatchAdSpin;

public interface IOnLoadSpinAdListener {
    void onSpinFound(WatchAdSpin spin);
    void onError(String message);
}
