/*
 * Filters app entries: components of the theme package show only when their class name contains
 * "ThemesActivity", and other packages show unless ThemeUtils lists them.
 */
package com.welrovan.smart.android.config;

import android.content.ComponentName;

import com.welrovan.smart.android.AppFilter;
import com.welrovan.smart.android.theme.utils.ThemeUtils;

public class MyAppFilter extends AppFilter {
	
	@Override
	public boolean shouldShowApp(ComponentName app) {
		return (app.getPackageName().equals("com.pridanor.launcher.wallpaper.theme") && app.getClassName().contains("ThemesActivity")) ||
				(!app.getPackageName().equals("com.pridanor.launcher.wallpaper.theme") && !ThemeUtils.get().getAllPackages().contains(app.getPackageName()));
	}
	
}
