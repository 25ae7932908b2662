/*
 * Robolectric tests for a callback class from the attribution library, built around a shared map
 * and a weak reference to the application context. They check only outcomes: what ends up in the
 * map, in the "deeplinkAttribution" entry of the library's PREFS shared preferences, and in the
 * failure list that an installed listener fills.
 */
package com.appsflyer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class AttributionTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final List<String> failures = new ArrayList<>();
    private final Map<String, String> map = new HashMap<>();
    /**
     * JUnit makes a new test instance per method, so each test gets a fresh callback built over
     * the same map instance that its assertions read.
     */
    private final AppsFlyerLib$1 callback = new AppsFlyerLib$1(new AppsFlyerLib(), map, new WeakReference<Object>(context));

    private SharedPreferences sent() {
        return context.getSharedPreferences(AppsFlyerLib.PREFS, Context.MODE_PRIVATE);
    }

    /**
     * Installs a listener through a static field. The listener records every failure message in
     * failures and ignores attribution data.
     */
    private void listen() {
        AppsFlyerLib.ͺ = new AttributionListener() {
            @Override
            public void onAppOpenAttribution(Map<String, String> data) {
            }

            @Override
            public void onAttributionFailure(String error) {
                failures.add(error);
            }
        };
    }

    @Test
    public void callbackDataIsMergedAndSent() throws Exception {
        // Expected outcome: the passed map's "a" overrides the stored "0", "b" stays, and the
        // stored JSON holds exactly those two keys.
        map.put("a", "0");
        map.put("b", "2");
        callback.ˎ(Collections.singletonMap("a", "1"));

        assertEquals("1", map.get("a"));
        assertEquals("2", map.get("b"));
        JSONObject json = new JSONObject(sent().getString("deeplinkAttribution", "{}"));
        assertEquals(2, json.length());
        assertEquals("1", json.getString("a"));
        assertEquals("2", json.getString("b"));
    }

    @Test
    public void failureIsSentOnlyWithAListener() {
        // Before any listener is set, the failure call must leave nothing stored. After listen(),
        // the same call must store the current map and hand "timeout" to the listener exactly
        // once.
        map.put("a", "0");
        callback.ˋ("timeout");
        assertFalse(sent().contains("deeplinkAttribution"));

        listen();
        callback.ˋ("timeout");
        assertEquals("{\"a\":\"0\"}", sent().getString("deeplinkAttribution", null));
        assertEquals(Collections.singletonList("timeout"), failures);
    }

    @Test
    public void nothingIsSentOnceTheContextIsGone() {
        // With a weak reference to null, the call must store nothing at all.
        AppsFlyerLib$1 orphan = new AppsFlyerLib$1(new AppsFlyerLib(), map, new WeakReference<Object>(null));
        orphan.ˎ(Collections.singletonMap("a", "1"));
        assertNull(sent().getString("deeplinkAttribution", null));
    }
}
