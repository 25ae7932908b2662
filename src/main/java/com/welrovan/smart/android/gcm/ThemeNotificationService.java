/*
 * Runs two background jobs, picked by the "_action_snake" extra on the incoming intent: a snake
 * leaderboard rank check or a new-theme reminder. The theme job reads the last shown package from
 * the "_theme" preferences, asks ThemeUtils for a theme past it, downloads the icon and promo
 * image synchronously with Glide, records the package and posts notification 109, which opens
 * ThemeDetailActivity. The game job loads every player's score, works out the user's rank,
 * compares it with the stored rank and, when the user has dropped, posts notification 110 showing
 * the overtaking player's photo; it then reports to ThemeNotificationReceiver through
 * initNotificationForScore. Both notifications send a delete broadcast to that receiver.
 */
package com.welrovan.smart.android.gcm;

import android.annotation.SuppressLint;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.os.Build;
import android.support.annotation.UiThread;
import android.util.Log;

import com.bumptech.glide.Glide;
import com.welrovan.smart.android.Launcher;
import com.welrovan.smart.android.R;
import com.welrovan.smart.android.Utilities;
import com.welrovan.smart.android.contest.interfaces.IOnSnakLeaderboardListener;
import com.welrovan.smart.android.contest.model.Player;
import com.welrovan.smart.android.contest.utils.ApiRef;
import com.welrovan.smart.android.contest.utils.UserSettings;
import com.welrovan.smart.android.theme.ThemeDetailActivity;
import com.welrovan.smart.android.theme.utils.ThemePojo;
import com.welrovan.smart.android.theme.utils.ThemeUtils;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutionException;

public class ThemeNotificationService extends IntentService {
    /**
     * Assigned only on the theme path in onHandleIntent and read in initTheme; the game path
     * leaves it unset.
     */
    private SharedPreferences mPreferences;

    public ThemeNotificationService() {
        // IntentService uses this string to name its worker thread.
        super("New Theme Reminder");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // onHandleIntent runs on the IntentService worker thread, one intent at a time; a null
        // intent takes the theme path.
        if (intent != null && intent.hasExtra("_action_snake")) {
            readGame();
        } else {
            mPreferences = getApplicationContext()
                    .getSharedPreferences("_theme", Context.MODE_PRIVATE);
            ThemeUtils.get().update(getApplicationContext());
            // An empty default stands for "no theme shown yet" when the key is absent.
            String lastPack = mPreferences.getString("package_showed", "");
            ThemeUtils.get().getNewTheme(getApplicationContext(), lastPack,
                    new ThemeUtils.ThemeReader() {
                        @Override
                        public void onTheme(ThemePojo pojo) {
                            // A null pojo means there is nothing new, so no notification is built
                            // and the stored package is left unchanged.
                            if (pojo != null) {
                                initTheme(pojo);
                            }
                        }
                    });
        }

    }

    private void initTheme(ThemePojo pojo) {
        String name = pojo.getName();
        // Formats the theme name into the notification_msg resource; this becomes the message
        // text, while the bare name becomes the title.
        String title = getResources().getString(R.string.notification_msg, name);
        try {
            String urlIcon = pojo.getUrlIcon();
            String urlPromo = pojo.getUrlPromo();
            Bitmap icon = null;
            // Only URLs starting with "http" (which covers https) are loaded; any other value
            // leaves the bitmap null and the notification goes out without a large icon.
            if (urlIcon != null && urlIcon.startsWith("http")) {
                // Glide's get() blocks the calling thread until the bitmap is decoded, and any
                // load failure is thrown into the catch below, so no notification is posted.
                icon = Glide.with(getApplicationContext()).load(pojo.getUrlIcon()).asBitmap().into(96, 96).get();
            }
            Bitmap promo = null;
            if (urlPromo != null && urlPromo.startsWith("http")) {
                // The promo is requested at screen width by half that height, e.g. a
                // 1080-pixel-wide screen gives 1080×540.
                int size = getResources().getDisplayMetrics().widthPixels;
                promo = Glide.with(getApplicationContext()).load(pojo.getUrlPromo()).asBitmap().into(size, size / 2).get();
            }
            // Recorded only after both downloads have succeeded, so a failed download leaves
            // lastPack as it was for the next run.
            mPreferences.edit().putString("package_showed", pojo.getPackageName()).apply();
            // Arguments are passed as (name, formatted text), matching deliverNotification's
            // (title, message) order.
            deliverNotification(getApplicationContext(), name, title, icon, promo, pojo.toJSonString());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    @SuppressLint("NewApi")
    private void deliverNotification(Context context, String title, String message,
                                     Bitmap icon, Bitmap bitmap,
                                     String theme) {
        try {
            final NotificationManager mManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // Cancelling first makes the next notify a fresh post, so FLAG_ONLY_ALERT_ONCE does
            // not silence it when an older theme notification is still showing.
            mManager.cancel(109);
            android.support.v4.app.NotificationCompat.Builder mBuilder;
            // From API 26 the builder takes a channel id; older releases use the constructor
            // without one.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                mBuilder = new android.support.v4.app.NotificationCompat.Builder(context, "theme_notitication");
            } else {
                mBuilder = new android.support.v4.app.NotificationCompat.Builder(context);
            }
            mBuilder.setContentTitle(title);
            mBuilder.setContentText(message);
            mBuilder.setContentInfo(message);
            if (bitmap != null) {
                mBuilder.setStyle(new android.support.v4.app.NotificationCompat.BigPictureStyle().bigPicture(bitmap));
            }
            mBuilder.setWhen(System.currentTimeMillis());

            // The small icon is the same on every API level; only Lollipop and later also get the
            // downloaded large icon.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                mBuilder.setSmallIcon(R.drawable.ic_launcher_home);
                if (icon != null) {
                    mBuilder.setLargeIcon(icon);
                }
            } else {
                mBuilder.setSmallIcon(R.drawable.ic_launcher_home);
            }

            Intent detailIntent = new Intent(context, ThemeDetailActivity.class);
            detailIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                    | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // The theme travels as the JSON string from toJSonString, and "FROM" marks the
            // notification as the launch source.
            detailIntent.putExtra("THEME", theme);
            detailIntent.putExtra("FROM", "NOTIFICATION");
            // With request code 0 and FLAG_UPDATE_CURRENT, a matching pending intent keeps its
            // identity but takes these new extras, so a tap opens the most recent theme.
            PendingIntent pendingNotificationIntent = PendingIntent.getActivity(context, 0, detailIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT);
            mBuilder.setContentIntent(pendingNotificationIntent);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) mBuilder.setPriority(Notification.PRIORITY_HIGH);

            // Notifies the receiver when the user dismisses the notification
            Intent delIntent = new Intent(context, ThemeNotificationReceiver.class);
            delIntent.putExtra("onReset", true);
            // FLAG_CANCEL_CURRENT drops any earlier pending intent with the same request code and
            // intent before creating this one.
            PendingIntent delPendingIntent = PendingIntent.getBroadcast(context, 0, delIntent, PendingIntent.FLAG_CANCEL_CURRENT);
            Notification notification = mBuilder.build();
            notification.deleteIntent = delPendingIntent;

            // Auto-cancel removes the notification when it is tapped; the defaults add vibration,
            // lights and sound.
            notification.flags |= Notification.FLAG_AUTO_CANCEL;
            notification.flags |= Notification.FLAG_ONLY_ALERT_ONCE;
            notification.defaults |= Notification.DEFAULT_VIBRATE;//vibrate
            notification.defaults |= Notification.DEFAULT_LIGHTS;
            notification.defaults |= Notification.DEFAULT_SOUND;//sound
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                notification.audioAttributes = Notification.AUDIO_ATTRIBUTES_DEFAULT;
            } else notification.audioStreamType = AudioManager.STREAM_NOTIFICATION;

            // Id 109 keeps theme reminders apart from the game notification's id 110.
            mManager.notify(109, notification);
        } catch (Exception ignored) {
        }
    }

    /**
     * Needs a non-empty user id and an available network; without them it skips the API call and
     * only reports back to the receiver with true.
     */
    private void readGame() {
        final String userId = UserSettings.get(getBaseContext()).getUserId();
        if (userId != null && !userId.isEmpty() && Utilities.isNetworkAvailable(getApplicationContext())) {
            Log.e("readGame", "loadAllSnakeScores:" + userId);
            ApiRef.get().loadAllSnakeScores(new IOnSnakLeaderboardListener() {

                @Override
                public void onError(String error) {
                    // A failed score load is reported the same way as "nothing to show".
                    ThemeNotificationReceiver.initNotificationForScore(getApplicationContext(), true);
                }

                @Override
                public void onResult(HashMap<String, Player> players) {
                    // Copies the map's values into a list so they can be sorted with mComp.
                    List<Player> values = new ArrayList<>(players.values());
                    Collections.sort(values, mComp);
                    Player previous;
                    // The 1-based rank counts the players sorted ahead of the user, e.g. a user
                    // third in the list gets 3; if the user is absent, the rank becomes list size
                    // + 1.
                    int newRank = 1;
                    for (Player v : values) {
                        if (v.getUserId().equals(userId)) {
                            break;
                        } else newRank++;
                    }
                    // The stored rank must be read before the next line overwrites it with
                    // newRank.
                    final int userRank = UserSettings.get().getGameUserRank();
                    Log.e("rank" + userId, "userRank:" + userRank + " new Rank:" + newRank);
                    UserSettings.get().setGameUserRank(newRank);

                    // Notifies only when the user has fallen: stored 2 and new 4 passes, while
                    // stored 4 and new 2 (moved up) or a new rank of 1 does not.
                    if (newRank > 1 && userRank < newRank) {
                        try {
                            // Index userRank - 1 in the 0-based sorted list is the player now at
                            // the user's stored rank; e.g. a stored rank of 2 picks the player now
                            // second. An index outside the list throws into the catch below.
                            previous = values.get(userRank - 1);
                            // Copied to a final local so the anonymous Runnable can capture it.
                            final int itemRank = newRank;

                            // The photo load blocks on Glide's get(), so it runs on a new thread;
                            // loadPlayer is called on that same thread.
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    String pic = previous.getUserPhoto();
                                    Log.e("Player" + previous.getUserName(), String.valueOf(pic));
                                    // A player with no http photo gets no notification; the
                                    // check is armed again.
                                    if (pic != null && pic.startsWith("http")) {
                                        try {
                                            Bitmap icon = Glide.with(ThemeNotificationService.this.getApplicationContext())
                                                    .load(pic)
                                                    .asBitmap()
                                                    .into(96, 96)
                                                    .get();
                                            // The stored rank is passed as userRank so the
                                            // messages can name the position the user lost.
                                            loadPlayer(previous, icon, itemRank, userRank);
                                        } catch (InterruptedException | ExecutionException e) {
                                            e.printStackTrace();
                                            ThemeNotificationReceiver.initNotificationForScore(getApplicationContext(), true);
                                        }
                                    } else ThemeNotificationReceiver.initNotificationForScore(getApplicationContext(), true);
                                }
                            }).start();
                        } catch (Exception e) {
                            e.printStackTrace();
                            ThemeNotificationReceiver.initNotificationForScore(getApplicationContext(), true);
                        }
                    } else ThemeNotificationReceiver.initNotificationForScore(getApplicationContext(), true);
                }

            });
        } else ThemeNotificationReceiver.initNotificationForScore(getApplicationContext(), true);

    }

    // Orders players by snake high score, highest first; ties fall back to name, id, e-mail, then hash code
    private static Comparator<Player> mComp = new Comparator<Player>() {
        // Collator compares names by the default locale's rules rather than by raw character
        // codes.
        final Collator collator = Collator.getInstance();

        @Override
        public int compare(Player c1, Player c2) {
            int compare;
            // A higher snake score sorts first, giving a leaderboard in descending order.
            if (c1.getSnakeHighScore() > c2.getSnakeHighScore()) {
                compare = -1;
            } else if (c2.getSnakeHighScore() > c1.getSnakeHighScore()) {
                compare = 1;
            } else {
                compare = 0;
                try {
                    String n1, n2;
                    n1 = c1.getUserName();
                    n2 = c2.getUserName();
                    // The fallback moves to the next field whenever either player lacks a value;
                    // e.g. if one player has no name, both are compared by user id.
                    if (n1 == null || n2 == null) {
                        n1 = c1.getUserId();
                        n2 = c2.getUserId();
                    }

                    if (n1 == null || n2 == null) {
                        n1 = c1.getUserEmail();
                        n2 = c2.getUserEmail();
                    }

                    if (n1 == null || n2 == null) {
                        // Integer.compare only exists from API 19 (KITKAT), so older releases
                        // subtract the hash codes instead.
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT)
                            compare = c1.hashCode() - c2.hashCode();
                        else compare = Integer.compare(c1.hashCode(), c2.hashCode());
                    } else compare = collator.compare(n1, n2);
                } catch (Exception ignored) {

                }
            }
            // Stays 0 for a score tie if an exception is thrown while comparing the tie-breaking
            // fields.
            return compare;
        }
    };


    /**
     * The parity of the new rank chooses the wording: a new rank of 4 gives the "beat & gain"
     * message, while 5 gives the "sliped from" message.
     */
    @UiThread
    private void loadPlayer(Player previous,
                            Bitmap icon,
                            int itemRank,
                            long userRank) {
        try {
            String pic = previous.getUserPhoto();
            Log.e("Player" + previous.getUserName(), pic);
            // With no bitmap nothing is posted, but the receiver is still told false below.
            if (icon != null) {
                if (itemRank % 2 == 0) {
                    String title = previous.getUserName() + " beat you";
                    String msg = "Play Snake game to beat & gain your position on Top or gain your Rank " + userRank;
                    deliverNotificationGame(getApplicationContext(), title, msg, icon);
                } else {
                    String msg = "You have been sliped from "
                            + userRank + " Position by "
                            + previous.getUserName();
                    String title = previous.getUserName() + " beat you";
                    deliverNotificationGame(getApplicationContext(), title, msg, icon);
                }
            }
            // This is where the game path passes false to the receiver; the other game paths pass
            // true.
            ThemeNotificationReceiver.initNotificationForScore(getApplicationContext(), false);
        } catch (Exception e) {
            e.printStackTrace();
            ThemeNotificationReceiver.initNotificationForScore(getApplicationContext(), true);
        }
    }


    /**
     * Mirrors deliverNotification but uses id 110 and a big-text layout, and a tap opens Launcher
     * asking it to start the snake game.
     */
    @SuppressLint("NewApi")
    private void deliverNotificationGame(Context context, String title, String message, Bitmap icon) {
        try {
            final NotificationManager mManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // Cancelling first lets the new post alert even though FLAG_ONLY_ALERT_ONCE is set.
            mManager.cancel(110);
            android.support.v4.app.NotificationCompat.Builder mBuilder;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                mBuilder = new android.support.v4.app.NotificationCompat.Builder(context, "game_notitication");
            } else {
                mBuilder = new android.support.v4.app.NotificationCompat.Builder(context);
            }
            mBuilder.setContentTitle(title);
            mBuilder.setContentText(message);
            mBuilder.setContentInfo(message);
            mBuilder.setWhen(System.currentTimeMillis());

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                mBuilder.setSmallIcon(R.drawable.ic_launcher_home);
                if (icon != null) {
                    mBuilder.setLargeIcon(icon);
                }
            } else {
                mBuilder.setSmallIcon(R.drawable.ic_launcher_home);
            }

            // BigTextStyle shows the whole message when the notification is expanded, since the
            // rank text can be longer than one line.
            mBuilder.setStyle(new android.support.v4.app.NotificationCompat.BigTextStyle().bigText(message));

            Intent detailIntent = new Intent(context, Launcher.class);
            detailIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                    | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            detailIntent.putExtra("FROM", "NOTIFICATION");
            detailIntent.putExtra("_play_snake_game", true);
            // Request code 0 with FLAG_UPDATE_CURRENT updates the extras of any matching pending
            // intent for Launcher.
            PendingIntent pendingNotificationIntent = PendingIntent.getActivity(context, 0, detailIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT);
            mBuilder.setContentIntent(pendingNotificationIntent);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                mBuilder.setPriority(Notification.PRIORITY_HIGH);

            // Notifies the receiver when the user dismisses the notification
            Intent delIntent = new Intent(context, ThemeNotificationReceiver.class);
            // Carries the same "_action_snake" key that onHandleIntent checks, so the receiver can
            // tell a dismissed game notification from a dismissed theme one.
            delIntent.putExtra("_action_snake", true);
            delIntent.putExtra("onReset", true);
            // Request code 1 keeps this apart from the theme notification's delete intent, which
            // matches it in all but extras.
            PendingIntent delPendingIntent = PendingIntent.getBroadcast(context, 1, delIntent, PendingIntent.FLAG_CANCEL_CURRENT);
            Notification notification = mBuilder.build();
            notification.deleteIntent = delPendingIntent;

            // Auto-cancel, alert-once and the vibrate, light and sound defaults match the theme
            // notification.
            notification.flags |= Notification.FLAG_AUTO_CANCEL;
            notification.flags |= Notification.FLAG_ONLY_ALERT_ONCE;
            notification.defaults |= Notification.DEFAULT_VIBRATE;//vibrate
            notification.defaults |= Notification.DEFAULT_LIGHTS;
            notification.defaults |= Notification.DEFAULT_SOUND;//sound
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                notification.audioAttributes = Notification.AUDIO_ATTRIBUTES_DEFAULT;
            } else notification.audioStreamType = AudioManager.STREAM_NOTIFICATION;

            // Id 110 lets this notification sit beside a theme reminder without replacing it.
            mManager.notify(110, notification);
        } catch (Exception ignored) {
        }
    }


}
