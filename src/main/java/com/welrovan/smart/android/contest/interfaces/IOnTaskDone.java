/*
 * Callback with no arguments, run when a task finishes.
 */
package com.welrovan.smart.android.contest.interfaces;

public interface IOnTaskDone {
    void onTaskDone();
}
