package com.welrovan.smart.android.config;

import android.app.Activity;

/**
 * A second HOME activity, disabled in the manifest. {@link HomeUtils} enables it for a moment so
 * the system forgets the stored default home.
 */
public class MockHome extends Activity {
}
