/*
 * Callback that merges each key/value result it receives into the attribution map given at
 * construction, then serializes that map to JSON and hands it, with the context, to
 * AppsFlyerLib.access$4300 under the name "deeplinkAttribution". On error it sends the map
 * unmerged and passes the error to AppsFlyerLib.ͺ.
 */
package com.appsflyer;

import android.content.Context;

import java.lang.ref.WeakReference;
import java.util.Map;

import org.json.JSONObject;

final class AppsFlyerLib$1 implements p.a {
    private Map attributionMap;
    private WeakReference contextRef;
    private AppsFlyerLib appsFlyerLib;

    AppsFlyerLib$1(AppsFlyerLib appsFlyerLib, Map attributionMap, WeakReference contextRef) {
        this.appsFlyerLib = appsFlyerLib;
        this.attributionMap = attributionMap;
        this.contextRef = contextRef;
    }

    @Override
    public final void ˎ(Map<String, String> map) {
        // Incoming keys overwrite same-named entries already in the shared map, and the merged map
        // is what both following calls receive.
        for (String key : map.keySet()) {
            this.attributionMap.put(key, map.get(key));
        }
        sendAttribution(this.attributionMap);
        AppsFlyerLib.access$4700(this.attributionMap);
    }

    @Override
    public final void ˋ(String error) {
        // When AppsFlyerLib.ͺ is null the error is dropped and nothing is sent.
        if (AppsFlyerLib.ͺ != null) {
            sendAttribution(this.attributionMap);
            AppsFlyerLib.ͺ.onAttributionFailure(error);
        }
    }

    private void sendAttribution(Map<String, String> map) {
        // The context is held weakly; once it has been collected, sending is skipped without
        // notice.
        if (this.contextRef.get() != null) {
            AppsFlyerLib.access$4300((Context) this.contextRef.get(), "deeplinkAttribution", new JSONObject(map).toString());
        }
    }
}
