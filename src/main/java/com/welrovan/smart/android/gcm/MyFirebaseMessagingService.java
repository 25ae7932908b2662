/*
 * Turns each incoming Firebase message into one system notification. Optional banner and icon
 * images named in the data payload are fetched first, through Glide or a plain HTTP download as
 * fallback. The title and text come from the notification payload or from defaults. When the data
 * names a theme package, the notification is built only inside the ThemeUtils lookup callback, can
 * take its missing images from the theme, and opens ThemesActivity. Otherwise it is posted at once
 * and opens Launcher. The bitmap and icon fields carry the images from the download steps into
 * that callback.
 */
package com.welrovan.smart.android.gcm;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.bumptech.glide.Glide;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.welrovan.smart.android.Launcher;
import com.welrovan.smart.android.R;
import com.welrovan.smart.android.settings.ui.ThemesActivity;
import com.welrovan.smart.android.theme.utils.ThemePojo;
import com.welrovan.smart.android.theme.utils.ThemeUtils;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    private static final String TAG = "MyFirebaseMessagingService";

    /**
     * Banner picture for the message being handled, shown in the big-picture style; stays null
     * when no image could be loaded.
     */
    private Bitmap bitmap;
    /**
     * Large icon for the message being handled; set before the theme lookup and read again inside
     * its callback, which is why it is a field rather than a local.
     */
    private Bitmap icon;

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // The images of an earlier message on this service are not this message's.
        bitmap = null;
        icon = null;
        // Check if message contains a data payload.
        if (remoteMessage.getData().size() > 0) {
            Log.d(TAG, "Message data payload: " + remoteMessage.getData());
        }
        if (remoteMessage.getData().containsKey("imgurl")){
            String imgurl = remoteMessage.getData().get("imgurl");
            try{
                // The banner is requested at screen width by half that height, e.g. a 1080 px wide
                // screen asks for 1080x540; get() blocks this thread until Glide delivers or
                // throws.
                int size = getApplicationContext().getResources().getDisplayMetrics().widthPixels;
                bitmap = Glide.with(getApplicationContext()).load(imgurl).asBitmap().into(size,size/2).get();
            }catch(Exception e){
                // Any Glide failure falls back to a direct download, which returns null on its own
                // failure and so leaves the message without a banner.
                bitmap = getBitmapfromUrl(imgurl);
                e.printStackTrace();
            }
        }
        if (remoteMessage.getData().containsKey("imgicon")){
            String iconUrl = remoteMessage.getData().get("imgicon");
            try{
                // Icons are always requested at a fixed 96x96 size.
                icon = Glide.with(getApplicationContext()).load(iconUrl).asBitmap().into(96,96).get();
            }catch(Exception e){
                icon = getBitmapfromUrl(iconUrl);
                e.printStackTrace();
            }
        }

        String themePackage = null;
        if (remoteMessage.getData().containsKey("theme_package")){
            themePackage = remoteMessage.getData().get("theme_package");
        }

        String title ;
        String message;
        // Data-only messages have no notification part, so the title falls back to the app name
        // and the body to a theme prompt, or to an empty string when no theme is named.
        if (remoteMessage.getNotification() != null) {
            title = remoteMessage.getNotification().getTitle();
            message = remoteMessage.getNotification().getBody();
            Log.d(TAG, "Message Notification Title: " + remoteMessage.getNotification().getTitle());
            Log.d(TAG, "Message Notification Body: " + remoteMessage.getNotification().getBody());
        }else{
            title = getResources().getString(R.string.application_name);
            message = themePackage!=null?"Did you check new Theme":"";
        }

        if (themePackage!=null){
            final String finalTitle = title;
            final String finalMessage = message;
            // The notification for a theme message is posted only from this callback and only when
            // a theme is found for the package; a null pojo posts nothing.
            ThemeUtils.get().getThemeByPackage(getApplicationContext(), themePackage, new ThemeUtils.ThemeReader() {

                @Override
                public void onTheme(ThemePojo pojo) {
                    if(pojo != null){
                        // Images sent in the message take precedence; the theme's own promo and
                        // icon URLs are tried only for images still missing, and only when they
                        // start with "http".
                        if (bitmap==null && pojo.getUrlPromo().startsWith("http")){
                            try{
                                int size = getApplicationContext().getResources().getDisplayMetrics().widthPixels;
                                bitmap = Glide.with(getApplicationContext()).load(pojo.getUrlPromo()).asBitmap().into(size,size/2).get();
                            }catch(Exception e){
                                bitmap = getBitmapfromUrl(pojo.getUrlPromo());
                            }
                        }
                        if (icon==null && pojo.getUrlIcon().startsWith("http")){
                            try{
                                icon = Glide.with(getApplicationContext()).load(pojo.getUrlIcon()).asBitmap().into(96,96).get();
                            }catch(Exception e){
                                icon = getBitmapfromUrl(pojo.getUrlIcon());
                            }
                        }
                        com.welrovan.smart.android.utils.Log.i(TAG, "sendNotification", "THEME:"+pojo.getPackageName());
                        // The theme travels to the notification as a JSON string, which also
                        // selects ThemesActivity as the target.
                        sendNotification(finalTitle,finalMessage,icon,bitmap,pojo.toJSonString());
                    }
                }
            });
        }else{
            com.welrovan.smart.android.utils.Log.i(TAG, "sendNotification", "MESSAGE:"+message);
            sendNotification(title,message,icon,bitmap,null);
        }
    }

    /**
     * Create and show a simple notification containing the received FCM message.
     *
     * @param messageBody FCM message body received.
     */
    private void sendNotification(String title,String messageBody,Bitmap icon, Bitmap image,
                                  String theme) {
        // A non-null theme makes the notification open ThemesActivity with the theme JSON and a
        // source marker; without one it opens Launcher.
        Intent intent = new Intent(this, theme==null?Launcher.class:ThemesActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);


        if (theme!=null) {
            intent.putExtra("THEME",theme);
            intent.putExtra("FROM","PROMO_NOTIFICATION");
        }

        // Request code 0 with FLAG_ONE_SHOT means the pending intent can be sent only once.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0 /* Request code */, intent,
                PendingIntent.FLAG_ONE_SHOT);

        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationBuilder;
        // From Android O the builder is given a channel id; the channel itself is not created in
        // this method.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            notificationBuilder = new NotificationCompat.Builder(this,"_notitication");
        } else{
            notificationBuilder = new NotificationCompat.Builder(this);
        }

        if (icon!=null) {
            notificationBuilder.setLargeIcon(icon);
        }
        notificationBuilder.setSmallIcon(R.drawable.ic_launcher_home)
                .setContentTitle(title)
                .setContentText(messageBody)
                .setContentInfo(messageBody);

        if (bitmap!=null) {
            notificationBuilder.setStyle(new NotificationCompat.BigPictureStyle()
                    .setSummaryText(messageBody)
                    .bigPicture(image));
        }

        notificationBuilder.setAutoCancel(true)
                .setSound(defaultSoundUri)
                .setContentIntent(pendingIntent);

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // With the fixed id 1, each new notification replaces the one shown before.
        notificationManager.notify(1 /* ID of notification */, notificationBuilder.build());
    }

    /**
     * Downloads and decodes an image over a plain URL connection; any exception gives null, and
     * decodeStream can also give null for data it cannot decode.
     */
    public Bitmap getBitmapfromUrl(String imageUrl) {

        Bitmap bitmap = null;
        try {
            URL url = new URL(imageUrl);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setDoInput(true);
            connection.connect();
            InputStream input = connection.getInputStream();
            bitmap = BitmapFactory.decodeStream(input);
            input.close();
            connection.disconnect();

            return bitmap;

        } catch (Exception e) {
            e.printStackTrace();
            return null;

        }
    }
}
