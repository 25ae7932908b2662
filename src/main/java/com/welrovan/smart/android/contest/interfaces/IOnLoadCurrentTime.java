/*
 * Callback that delivers a fetched time value as a long.
 */
package com.welrovan.smart.android.contest.interfaces;

public interface IOnLoadCurrentTime {
    void onTimeFetched(long time);
}
