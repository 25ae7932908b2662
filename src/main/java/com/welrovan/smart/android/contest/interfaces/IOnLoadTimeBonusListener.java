/*
 * Callback that delivers a loaded time bonus as a long.
 */
package com.welrovan.smart.android.contest.interfaces;

public interface IOnLoadTimeBonusListener {
    void onTimeBonusFound(long timeBonus);
}
