/*
 * Empty class with no fields or methods; it carries no data.
 */
package com.welrovan.smart.android.contest.model;

public class InviteFriends {
}
