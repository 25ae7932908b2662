/*
 * Hides every component of the theme package except those whose class name contains
 * "ThemesActivity"; all other apps show.
 */
package com.welrovan.smart.android.config;

import android.content.ComponentName;

import com.welrovan.smart.android.AppFilter;

public class SearchAppFilter extends AppFilter {
	
	@Override
	public boolean shouldShowApp(ComponentName app) {
		return !app.getPackageName().equals("com.pridanor.launcher.wallpaper.theme") || app.getClassName().contains("ThemesActivity");
	}
	
}
