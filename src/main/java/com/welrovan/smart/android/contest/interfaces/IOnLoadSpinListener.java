/*
 * Callback for a Spin load, with found and error paths.
 */
package com.welrovan.smart.android.contest.interfaces;

import com.welrovan.smart.android.contest.model.Spin;

public interface IOnLoadSpinListener {
    void onSpinFound(Spin spin);
    void onError(String message);
}
