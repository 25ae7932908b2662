/*
 * Callback that delivers a loaded InviteFriends object.
 */
package com.welrovan.smart.android.contest.interfaces;

import com.welrovan.smart.android.contest.model.InviteFriends;

public interface IOnLoadInviteFriendsListener {
    void onLoadInviteFriends(InviteFriends invites);
}
