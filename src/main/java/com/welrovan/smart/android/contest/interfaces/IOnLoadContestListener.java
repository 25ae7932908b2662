/*
 * Callback that receives loaded contests in a map keyed by string.
 */
package com.welrovan.smart.android.contest.interfaces;

import com.welrovan.smart.android.contest.model.Contest;

import java.util.HashMap;

public interface IOnLoadContestListener {
    void onContestLoad(final HashMap<String, Contest> maps);
}
