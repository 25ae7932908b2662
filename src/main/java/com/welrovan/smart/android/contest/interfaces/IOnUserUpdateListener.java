/*
 * Callback that delivers an updated User or an error message.
 */
package com.welrovan.smart.android.contest.interfaces;

import com.welrovan.smart.android.contest.model.User;

public interface IOnUserUpdateListener {
    void onUserUpdate(User user);
    void onError(String message);
}
