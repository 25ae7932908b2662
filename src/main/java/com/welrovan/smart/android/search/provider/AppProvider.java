package com.welrovan.smart.android.search.provider;

import android.content.Context;

import com.welrovan.smart.android.AppInfo;
import com.welrovan.smart.android.LauncherAppState;
import com.welrovan.smart.android.LauncherModel;
import com.welrovan.smart.android.config.SearchAppFilter;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The apps the launcher search finds: launcher activities passing {@link SearchAppFilter},
 * hidden apps out.
 */
public class AppProvider {
    private final Context mContext;
    private List<AppInfo> mApps;

    public AppProvider(Context context) {
        mContext = context;
        reload();
    }

    public void reload() {
        mApps = LauncherModel.loadApps(mContext, new SearchAppFilter(),
                LauncherAppState.getInstance().getIconCache());
    }

    /**
     * Apps whose label contains the query, ignoring case; all apps for an empty query.
     */
    public List<AppInfo> search(String query) {
        String q = query.trim().toLowerCase(Locale.getDefault());
        List<AppInfo> result = new ArrayList<>();
        for (AppInfo app : mApps) {
            if (app.title.toString().toLowerCase(Locale.getDefault()).contains(q)) result.add(app);
        }
        return result;
    }
}
