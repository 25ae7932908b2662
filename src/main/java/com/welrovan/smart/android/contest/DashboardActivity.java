/*
 * Contest dashboard screen that turns task clicks into actions and shows interstitial ads.
 * onCreate creates and loads an InterstitialAd and an Interstitial only when UserSettings allows
 * ads; otherwise both fields stay null, and the ad methods check them or the same setting. Load
 * and failure callbacks chain into show, loadAp and loadMM, and show prefers the InterstitialAd
 * over the Interstitial. Task clicks pass network and login checks, store an earn flag in
 * UserSettings and open the matching screen, such as Launcher with an action extra.
 */
package com.welrovan.smart.android.contest;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import com.appnext.ads.interstitial.Interstitial;
import com.appnext.core.callbacks.OnAdClosed;
import com.welrovan.smart.android.Launcher;
import com.welrovan.smart.android.R;
import com.welrovan.smart.android.config.HomeUtils;
import com.welrovan.smart.android.contest.interfaces.IOnTaskDone;
import com.welrovan.smart.android.contest.utils.ApiRef;
import com.welrovan.smart.android.contest.utils.ContestUtils;
import com.welrovan.smart.android.contest.utils.UserSettings;
import com.welrovan.smart.android.gcm.ThemeNotificationReceiver;
import com.welrovan.smart.android.screenlock.ScreenRecieverService;
import com.welrovan.smart.android.settings.LockSetting;
import com.welrovan.smart.android.settings.ui.ThemesActivity;
import com.millennialmedia.InterstitialAd;
import com.millennialmedia.MMException;
import com.millennialmedia.internal.AdPlacement;

public class DashboardActivity extends UserDashboardActivity implements
    InterstitialAd.InterstitialListener {
  /**
   * Inherited hook; the boolean from show is dropped.
   */
  @Override void showFullAd() {
    show();
  }

  @Override protected void onUserLogin() {
    ThemeNotificationReceiver.register(getApplicationContext());
  }

  // MM Ad Implementation
  public static final String PLACEMENT_ID = "interstitaldynamic1";
  protected static final String TAG = "TAG";
  private InterstitialAd mmInterstitialAd;
  private Interstitial interstitial;

  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    showAds();
  }

  private void showAds(){
    if (UserSettings.get(getApplicationContext()).canShowAd()) {
      try {
        // If createInstance throws, mmInterstitialAd stays null and show falls back to the
        // Interstitial.
        mmInterstitialAd = InterstitialAd.createInstance(PLACEMENT_ID);
        mmInterstitialAd.setListener(this);
      } catch (MMException e) {
        Log.e(TAG, "Error creating interstitial ad", e);
      }


      interstitial = new Interstitial(this, "YOUR_APPNEXT_PLACEMENT_ID");
      // Reloads after each close so another ad is ready for the next show call.
      interstitial.setOnAdClosedCallback(new OnAdClosed() {
        @Override public void onAdClosed() {
          interstitial.loadAd();
        }
      });

      interstitial.setOrientation("portrait");

      interstitial.setBackButtonCanClose(true);

// load Ad
      interstitial.loadAd();

      // loadMM runs after the listener is set, so onLoaded can call show once the InterstitialAd
      // is ready.
      loadMM();
    }

  }

  /**
   * Destroys whichever ads were created before the superclass teardown; both fields are null when
   * ads were not allowed.
   */
  @Override protected void onDestroy() {
    if(interstitial != null)
      interstitial.destroy();
    if(mmInterstitialAd != null)
      mmInterstitialAd.destroy();
    super.onDestroy();
  }

  @Override public void onContestItemClick(View v) {
    // Clicks are ignored while canShowNoNetwork returns true, and without a user the login dialog
    // is shown instead.
    if (canShowNoNetwork()) {
      return;
    }
    if(mUser == null){
      showLoginDialog();
      return;
    }

    switch (v.getId()){
      // Row and button ids share each case. The lock branch acts only while the lock screen is
      // off: it stores the setting, starts the service and broadcasts ENABLE, which setPackage
      // limits to this app. It then records the task with its coin value from
      // ApiRef._CONTEST_COIN_MAP.
      case R.id.lin_contest_enable_lock:
      case R.id.btn_contest_enable_lock:
        if(!LockSetting.get().isLockScreenEnable()) {
          LockSetting.get().setLockScreenEnable(true);
          ScreenRecieverService.startService(getApplicationContext());
          sendBroadcast(new Intent("com.welrovan.smart.android.ScreenRecieverService.ENABLE").setPackage(getPackageName()));
          ContestUtils.addCompleteTask(this, "enable_lock_screen", ApiRef._CONTEST_COIN_MAP.get("enable_lock_screen"), new IOnTaskDone() {
            @Override public void onTaskDone() {
              // enable is fixed to false, so on completion the row and button are disabled while
              // the row and its divider are made visible.
              boolean enable = false;
              findViewById(R.id.lin_contest_enable_lock).setEnabled(enable);
              findViewById(R.id.btn_contest_enable_lock).setEnabled(enable);
              if(!enable) {
                findViewById(R.id.lin_contest_enable_lock).setVisibility(View.VISIBLE);
                findViewById(R.id.divider_set_lock).setVisibility(View.VISIBLE);
              }
            }
          });
        }
        break;
      case R.id.lin_contest_set_theme:
      case R.id.btn_contest_set_theme:
        // Each remaining case stores its earn flag in UserSettings before opening its screen.
        UserSettings.get(getApplicationContext()).setCanEarnFromSetTheme(true);
        setOpenNewTheme();
        break;
      case R.id.lin_contest_set_default:
      case R.id.btn_contest_set_default:
        UserSettings.get(getApplicationContext()).setCanEarnBySetDefault(true);
        openSetDefault();
        break;
      case R.id.lin_contest_search:
      case R.id.btn_contest_search:
        UserSettings.get(getApplicationContext()).setCanEarnFromSearch(true);
        openSearch();
        break;
      case R.id.lin_contest_boost:
      case R.id.btn_contest_boost:
        UserSettings.get(getApplicationContext()).setCanEarnBoostPhone(true);
        openBoost();
        break;
    }
  }

  protected void setOpenNewTheme() {
    // finish removes the dashboard, so back does not return to it.
    startActivity(new Intent(this, ThemesActivity.class).putExtra("set_theme", true));
    finish();
  }

  protected void openSearch() {
    Intent in = new Intent(this, Launcher.class);
    in.putExtra("_action_user_search", true);
    // setFlags replaces all flags with this single one, and finish closes the dashboard
    // afterwards.
    in.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
    startActivity(in);
    finish();
  }
  protected void openBoost() {
    Intent in = new Intent(this, Launcher.class);
    in.putExtra("_action_boost", true);
    in.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
    startActivity(in);
    finish();
  }

  protected void openSetDefault() {
    // Launcher.class is the activity HomeUtils starts again after clearing another default; the
    // dashboard itself is not finished.
    HomeUtils.setHomeTask(this, Launcher.class);
  }

  @Override int getStatusBarHeight() {
    int result = 0;
    // Looks up the platform status bar dimension by name; getIdentifier gives 0 when it is
    // missing, which leaves the height at 0.
    int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
    if (resourceId > 0) {
      result = getResources().getDimensionPixelSize(resourceId);
    }
    return result;
  }

  @Override boolean isHomeSet() {
    // True only when this app is the default home screen.
    return HomeUtils.isDefaultSet(getApplicationContext());
  }

  @Override boolean isLockSet() {
    return LockSetting.get().isLockScreenEnable();
  }

  @Override public void onEarnOnSpinClick(View v) {
    startActivity(new Intent(this, LuckySpinActivity.class));
  }

  @Override public void onGamePlayClick(View v) {
    if (canShowNoNetwork()) {
      return;
    }
    if (mUser == null) {
      showLoginDialog();
      return;
    }

    // Same guards as task clicks, then Launcher is reopened with the game extra and the dashboard
    // finishes.
    Intent in = new Intent(this, Launcher.class);
    in.putExtra("_play_snake_game", true);
    in.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
    startActivity(in);
    finish();
  }

  // MM ad listeners
  @Override public void onLoaded(InterstitialAd interstitialAd) {
    // Runs show on the UI thread, whatever thread the listener is called on, since showing needs
    // the activity.
    runOnUiThread(new Runnable() {
      @Override public void run() {
        show();
        Log.i(TAG, "Interstitial loaded successfully.");
      }
    });

  }

  @Override
  public void onLoadFailed(InterstitialAd interstitialAd, InterstitialAd.InterstitialErrorStatus errorStatus) {
    Log.i(TAG, errorStatus.toString());
  }

  @Override
  public void onShown(InterstitialAd interstitialAd) {
    Log.i(TAG, "Interstitial shown.");
  }

  @Override
  public void onShowFailed(InterstitialAd interstitialAd, InterstitialAd.InterstitialErrorStatus errorStatus) {
    // After a failed show, the Interstitial is loaded as a replacement if it is not already
    // loaded, so a later show call can display it.
    runOnUiThread(new Runnable() {
      @Override public void run() {
        loadAp();
        Log.i(TAG, errorStatus.toString());

      }
    });

  }

  @Override
  public void onClosed(InterstitialAd interstitialAd) {
    Log.i(TAG, "Interstitial Ad closed.");
  }

  @Override
  public void onClicked(InterstitialAd interstitialAd) {
    Log.i(TAG, "Interstitial Ad clicked.");
  }

  @Override
  public void onExpired(InterstitialAd interstitialAd) {
    Log.i(TAG, "Interstitial Ad expired.");
    // An expired InterstitialAd is loaded again; show also skips expired ads.
    runOnUiThread(new Runnable() {
      @Override public void run() {
        loadMM();
      }
    });

  }

  @Override
  public void onAdLeftApplication(InterstitialAd interstitialAd) {
    Log.i(TAG, "Interstitial Ad left application.");
  }

  /**
   * Returns true only when the InterstitialAd was shown, which needs it ready and unexpired.
   * Otherwise the Interstitial is shown if loaded, and that path still returns false. For example,
   * an unready InterstitialAd plus a loaded Interstitial puts the Interstitial on screen and
   * returns false.
   */
  private boolean show(){
    boolean result = false;
    if (UserSettings.get(getApplicationContext()).canShowAd()) {
      if (mmInterstitialAd != null && mmInterstitialAd.isReady() && !mmInterstitialAd.hasExpired()) {
        AdPlacement.DisplayOptions displayOptions = new AdPlacement.DisplayOptions().setImmersive(true);
        try {
          mmInterstitialAd.show(this, displayOptions);
          result = true;
        } catch (MMException e) {
          Log.e(TAG, "Unable to show interstitial ad content, exception occurred");
          e.printStackTrace();
        }
      } else {
        if(interstitial != null && interstitial.isAdLoaded())
          interstitial.showAd();
        Log.i(TAG, "Unable to show interstitial ad content, InterstitialAd instance is null.");
      }
    }
    return result;
  }

  private void loadAp(){
    if (UserSettings.get(getApplicationContext()).canShowAd()) {
      // Skips the load when an ad is already loaded.
      if(interstitial != null && !interstitial.isAdLoaded())
        interstitial.loadAd();
    }
  }

  private void loadMM(){
    if (UserSettings.get(getApplicationContext()).canShowAd()) {
      try {
        InterstitialAd.InterstitialAdMetadata interstitialAdMetadata = new InterstitialAd.InterstitialAdMetadata();
        // Any exception from loading is swallowed, so a failed call leaves no log entry.
        mmInterstitialAd.load(this, interstitialAdMetadata);
      }catch (Exception e){

      }
    }
  }

}
