/*
 * Keeps one shared instance. initView inflates the lock layout, keeps the context and time view,
 * hooks the unlock button to screenLock.onStop(true) and starts the clock. onScreenOn and
 * onScreenOff register and unregister the time receiver through the same stored context, with
 * mRegistered tracking whether it is registered. unregister also drops the time view, so the clock
 * stays idle until the next initView.
 */
package com.welrovan.smart.android.screenlock.locker;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.welrovan.smart.android.R;

import java.util.Date;

/**
 * Builds the lock view (clock and unlock button) and keeps its clock ticking while the screen is on.
 */
public class LockScreenViewController {
    /**
     * Created on the first getInstance call and reused afterwards.
     */
    private static LockScreenViewController _instance;
    private Context mContext;
    private TextView mTvTime;
    private boolean mRegistered;

    /**
     * Fires on each minute tick and on clock changes while registered.
     */
    private final BroadcastReceiver mTimeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateTime();
        }
    };

    public static LockScreenViewController getInstance() {
        if (_instance == null)
            _instance = new LockScreenViewController();
        return _instance;
    }

    public View initView(Context context, final ScreenLockImpl screenLock) {
        mContext = context;
        View view = LayoutInflater.from(context).inflate(R.layout.layout_lock_screen, null);
        mTvTime = (TextView) view.findViewById(R.id.tv_lock_time);
        view.findViewById(R.id.btn_unlock).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                screenLock.onStop(true);
            }
        });
        // Shows the current time at once and starts listening for ticks, instead of leaving the
        // clock blank until the next minute.
        onScreenOn();
        return view;
    }

    private void updateTime() {
        if (mTvTime != null)
            mTvTime.setText(DateFormat.getTimeFormat(mContext).format(new Date()));
    }

    public void onScreenOn() {
        if (mTvTime == null)
            return;
        updateTime();
        if (!mRegistered) {
            // TIME_TICK is delivered only to receivers registered at runtime; TIME_CHANGED also
            // covers manual changes to the clock.
            IntentFilter filter = new IntentFilter(Intent.ACTION_TIME_TICK);
            filter.addAction(Intent.ACTION_TIME_CHANGED);
            // Registered through the context from initView; onScreenOff must unregister through
            // that same context.
            mContext.registerReceiver(mTimeReceiver, filter);
            mRegistered = true;
        }
    }

    public void onScreenOff() {
        // The guard matters because unregistering a receiver that is not registered throws
        // IllegalArgumentException.
        if (mRegistered) {
            mContext.unregisterReceiver(mTimeReceiver);
            mRegistered = false;
        }
    }

    public void unregister() {
        onScreenOff();
        // With the time view gone, onScreenOn returns early until initView runs again.
        mTvTime = null;
    }
}
