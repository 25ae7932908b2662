/*
 * Detects which app is the default home screen and guides the user to make this app the default.
 * getHomePackage resolves the home intent and feeds isDefaultSet, cleanHome and both selection
 * flows. The static entry points call instance methods on the shared _home object. When another
 * launcher is the default, the flows clear it by briefly enabling MockHome around a home intent.
 * They then open the home chooser through switchHome or a settings screen through
 * showHomeActivity.
 */
package com.welrovan.smart.android.config;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.widget.Toast;

import com.welrovan.smart.android.R;
import com.welrovan.smart.android.wizard.CustomToast;

public class HomeUtils {

	/**
	 * The only instance; it has no fields, so the static methods share no state through it.
	 */
	private static HomeUtils _home = new HomeUtils();

	public static String getHomePackage(Context c) {
		try {
			PackageManager pm = c.getPackageManager();
			Intent intent = new Intent(Intent.ACTION_MAIN);
			intent.addCategory(Intent.CATEGORY_HOME);
			// With no default chosen, MATCH_DEFAULT_ONLY resolves to the platform chooser in the
			// package "android". That case gives null, and so does any exception, such as one from
			// a null resolveInfo.
			ResolveInfo resolveInfo = pm.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
			String currentHomePackage = resolveInfo.activityInfo.packageName;
			if (currentHomePackage != null && !currentHomePackage.equals("android"))
				return currentHomePackage;
		} catch (Exception e) {
		}
		return null;
	}

	public static boolean isDefaultSet(Context c) {

		String homePackage = getHomePackage(c);
		if (homePackage != null && homePackage.equals(c.getPackageName()))
			return true;

		return false;
	}

	public static void selectHome(Activity activity, Class<?> cls) {
		_home.showSelectHome(activity, cls);
	}

	public static void cleanHome(Activity a) {

		// If IntentUtils reports either home setting screen, nothing is cleared.
		if (IntentUtils.hasHomesetting(a) || IntentUtils.hasHomeSettingPref(a))
			return;

		String homePackage = getHomePackage(a);
		// Only another app's default is cleared; null or this app's own package leaves the setting
		// alone and shows no message.
		if (homePackage != null && !homePackage.equals(a.getPackageName())) {
			onlyClearDefaultLauncher(a);
			showMessage(a, R.string.home_select_tap_always);
		}

	}

	/**
	 * The branches are checked in order: the vendor home setting, then hasHomeSettingPref, then the
	 * generic flow. If this app is already the default, nothing happens.
	 */
	private void showSelectHome(Activity activity, Class<?> cls) {
		if (IntentUtils.hasHomesetting(activity)) {
			showMessage(activity, R.string.home_miui);
			activity.startActivity(IntentUtils.getMIHomeIntent());
		} else if (IntentUtils.hasHomeSettingPref(activity)) {
			activity.startActivity(IntentUtils.getHomeSettingPrefIntent());
		} else {
			String homePackage = getHomePackage(activity);
			if (homePackage == null) {
				_home.switchHome(activity);
				showMessage(activity, R.string.home_select_always);
			} else if (!homePackage.equals(activity.getPackageName())) {
				// Another launcher is the default, so the resolver package from IntentUtils picks
				// the route. Another app's package clears the default and tries setResolver,
				// falling back to the settings screen when it returns false; this app's package
				// only opens the chooser.
				String resolverPackage = IntentUtils.getResolverPackaged(activity);
				if (resolverPackage != null) {
					if (!resolverPackage.equals(activity.getPackageName())) {
						clearDefaultLauncher(activity, cls);
						if (IntentUtils.setResolver(activity, resolverPackage)) {
							showMessage(activity, R.string.home_select_always);
							switchHome(activity);
						} else {
							showHomeActivity(activity);
						}
					} else {
						switchHome(activity);
						showMessage(activity, R.string.home_select_tap_always);
					}
				} else {
					// Without a resolver package, below Lollipop the chooser opens right after
					// clearing; from Lollipop on, the user is sent to a settings screen.
					if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
						clearDefaultLauncher(activity, cls);
						switchHome(activity);
						showMessage(activity, R.string.home_select_always);
					} else {// Included Lollipop+ Level
						clearDefaultLauncher(activity, cls);
						showHomeActivity(activity);
					}
				}
			}
		}
	}

	public static void showMessage(final Activity a, final String msg) {
		new CustomToast.Builder(a).setMessage(msg).center().setDuration(Toast.LENGTH_LONG).show();
	}

	/**
	 * Unlike the String overload, which centers the toast, this one anchors it at the fixed pair
	 * {200, 400}.
	 */
	public static void showMessage(final Activity a, final int msg) {
		new CustomToast.Builder(a).setMessage(msg).setAnchor(new int[]{200, 400}).setDuration(Toast.LENGTH_LONG).show();
	}

	public static void setHomeTask(Activity a, Class<?> cls) {
		_home.setHomeTask2(a, cls);
	}

	/**
	 * Same as showSelectHome without the resolver-package step; nothing happens when this app is
	 * already the default.
	 */
	public void setHomeTask2(Activity a, Class<?> cls) {

		if (IntentUtils.hasHomesetting(a)) {
			showMessage(a, R.string.home_miui);
			a.startActivity(IntentUtils.getMIHomeIntent());
		} else if (IntentUtils.hasHomeSettingPref(a)) {
			a.startActivity(IntentUtils.getHomeSettingPrefIntent());
		} else {
			String homePackage = getHomePackage(a);
			if (homePackage == null) {
				switchHome(a);
				showMessage(a, R.string.home_select_always);
			} else if (!homePackage.equals(a.getPackageName())) {
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
					clearDefaultLauncher(a, cls);
					switchHome(a);
					showMessage(a, R.string.home_select_always);
				} else {// Included Lollipop+ Level
					clearDefaultLauncher(a, cls);
					showHomeActivity(a);
				}
			}
		}
	}

	private void showHomeActivity(Activity activity) {
		Intent homeIntent = new Intent(Intent.ACTION_MAIN);
		homeIntent.addCategory(Intent.CATEGORY_HOME);
		PackageManager pm = activity.getPackageManager();
		// Unlike getHomePackage this uses flags 0, so a home handler resolves even without a
		// default; its package feeds the application details page.
		ResolveInfo resolveInfo = pm.resolveActivity(homeIntent, 0);
		Intent intent = null;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			// From Lollipop on, the home settings screen is used when something handles
			// ACTION_HOME_SETTINGS. Otherwise, and always below Lollipop, the details page of the
			// resolved home package opens; each branch shows its own toast.
			Intent actionHomeIntent = new Intent(android.provider.Settings.ACTION_HOME_SETTINGS);
			ResolveInfo info = pm.resolveActivity(actionHomeIntent, 0);
			if (info != null) {
				intent = IntentUtils.homeSettings();
				new CustomToast.Builder(activity).setMessage(R.string.home_other).setBottom().show();

			} else {
				intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", resolveInfo.activityInfo.packageName, null));
				new CustomToast.Builder(activity).setMessage(R.string.home_appinfo).setBottom().show();
			}
		} else {
			intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", resolveInfo.activityInfo.packageName, null));
			new CustomToast.Builder(activity).setMessage(R.string.home_appinfo).setBottom().show();
		}
		activity.startActivity(intent);
	}

	public void switchHome(Context cont) {
		// With several home apps and no default, the platform shows its chooser for this intent; a
		// failure to start is ignored.
		Intent selector = new Intent(Intent.ACTION_MAIN);
		selector.addCategory(Intent.CATEGORY_HOME);
		selector.addCategory(Intent.CATEGORY_DEFAULT);
		try {
			cont.startActivity(selector);
		} catch (Exception e) {
		}
	}

	private void clearDefaultLauncher(Activity cont, Class<?> cls) { // this method
		// clears the
		// default
		// launcher
		// setting

		try {
			PackageManager pm = cont.getPackageManager();
			ComponentName mockHomeComponent = new ComponentName(cont, MockHome.class);
			// MockHome is enabled only while switchHome runs, then disabled again; DONT_KILL_APP
			// keeps this process alive through its own component changes. cls is started
			// afterwards, and any exception is only printed.
			pm.setComponentEnabledSetting(mockHomeComponent, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
			switchHome(cont);
			pm.setComponentEnabledSetting(mockHomeComponent, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
			Intent in = new Intent(cont, cls);
			cont.startActivity(in);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	private static void onlyClearDefaultLauncher(Activity cont) { // this method
		// clears
		// the
		// default
		// launcher
		// setting

		try {
			PackageManager pm = cont.getPackageManager();
			ComponentName mockHomeComponent = new ComponentName(cont, MockHome.class);
			// Same enable, switch and disable sequence without starting an activity; being static,
			// it reaches switchHome through _home.
			pm.setComponentEnabledSetting(mockHomeComponent, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
			_home.switchHome(cont);
			pm.setComponentEnabledSetting(mockHomeComponent, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

}
