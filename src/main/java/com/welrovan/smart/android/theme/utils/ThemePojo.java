/*
 * Wraps one catalog JSON object and reads each field on demand with optString, so a missing key
 * yields an empty string rather than an exception. fromJSonString and toJSonString turn the object
 * into text and back, which is how ThemeDetailActivity reads its "THEME" extra.
 */
package com.welrovan.smart.android.theme.utils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One theme of the catalog, kept as its JSON entry (see assets/themes.json).
 */
public class ThemePojo {
    private final JSONObject json;

    public ThemePojo(JSONObject json) {
        this.json = json;
    }

    /**
     * Throws JSONException when the text is not a JSON object.
     */
    public static ThemePojo fromJSonString(String json) throws JSONException {
        return new ThemePojo(new JSONObject(json));
    }

    /**
     * Returns the wrapped object itself as text, so any field that getters do not read survives
     * the round trip.
     */
    public String toJSonString() {
        return json.toString();
    }

    public String getId() {
        return json.optString("id");
    }

    public String getName() {
        return json.optString("name");
    }

    public String getPackageName() {
        return json.optString("package");
    }

    public String getUrl() {
        return json.optString("url");
    }

    public String getUrlThumb() {
        return json.optString("thumb");
    }

    public String getUrlIcon() {
        return json.optString("icon");
    }

    public String getUrlPromo() {
        return json.optString("promo_url");
    }

    public String getPromo() {
        return json.optString("promo");
    }

    public String getTwitter() {
        return json.optString("twitter");
    }

    public String getTable() {
        return json.optString("table");
    }
}
