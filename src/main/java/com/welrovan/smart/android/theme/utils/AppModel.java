/*
 * Reads assets/themes.json into one string, parses it as a JSON array and wraps each element, in
 * file order, in a ThemePojo. On any failure the stack trace is printed and the list keeps
 * whatever was added before the error.
 */
package com.welrovan.smart.android.theme.utils;

import android.content.Context;

import org.json.JSONArray;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

/**
 * The theme catalog shipped with the app in assets/themes.json (a JSON array of themes).
 */
public class AppModel {
    public final List<ThemePojo> themes = new ArrayList<>();

    AppModel(Context context) {
        try {
            InputStream in = context.getAssets().open("themes.json");
            // The \A delimiter matches only at the start of input, so next() returns the whole
            // stream as a single token.
            JSONArray array = new JSONArray(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
            in.close();
            for (int i = 0; i < array.length(); i++)
                themes.add(new ThemePojo(array.getJSONObject(i)));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
