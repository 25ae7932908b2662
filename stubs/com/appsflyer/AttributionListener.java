// Stand-in for the attribution SDK's listener the app registers for attribution results.
package com.appsflyer;

import java.util.Map;

public interface AttributionListener {
    void onAppOpenAttribution(Map<String, String> data);

    void onAttributionFailure(String error);
}
