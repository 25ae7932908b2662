// Stand-in for the Android API 36 platform class of this name, for the test host only: Robolectric
// 4.18.1's wallpaper shadow names it in its signatures and the SDK 35 android-all jar lacks it, so
// without it every WallpaperManager call under Robolectric fails with NoClassDefFoundError.
package android.app.wallpaper;

public final class WallpaperDescription {
}
