// Stand-in for the attribution SDK's main class: holds the app's listener and records each event sent.
package com.appsflyer;

import android.content.Context;

import java.util.Map;

public class AppsFlyerLib {
    public static final String PREFS = "attribution_events";

    static AttributionListener ͺ;

    static void access$4300(Context context, String event, String value) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(event, value).apply();
    }

    static void access$4700(Map<String, String> data) {
        if (ͺ != null)
            ͺ.onAppOpenAttribution(data);
    }
}
