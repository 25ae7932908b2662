/*
 * Uploads a recent crash log, together with build and device details, as a form-encoded POST
 * through Retrofit, and deletes the log file once the server answers with "error" set to false.
 * onStart finds a file with findLatestCrashFile and passes it to postContent. postContent reads
 * the file with readCrashFile, identifies the app with getSignatureHashes, and sends the request
 * asynchronously. Nothing is sent unless both LauncherApplication flags for stats and crash
 * reporting are set.
 */
package com.welrovan.smart.android.backup;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;
import android.util.Base64;
import android.util.Log;

import com.welrovan.smart.android.LauncherApplication;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Locale;

import okhttp3.OkHttpClient;
import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

public class Crash {
    public static void onStart(Context context, File dir) {
        // Passes null content so that postContent reads the text from the file itself.
        File fileLatest = findLatestCrashFile(dir);
        if (fileLatest != null)
            postContent(context, null, fileLatest);
    }

    /**
     * Returns the first regular file in listing order modified within the last 129,600,000 ms (36
     * × 60 × 60 × 1000). listFiles has no defined order, so this is not necessarily the newest
     * file. It returns null for a missing path, a non-directory or any exception.
     */
    public static File findLatestCrashFile(File dir) {
        if (!dir.exists()) return null;
        if (!dir.isDirectory()) return null;
        try {
            if (dir.listFiles() != null)
                for (File f : dir.listFiles()) {
                    if (f.isFile()) {
                        long lastTime = System.currentTimeMillis() - f.lastModified();
                        // only crash files from the last 36 hours
                        if (lastTime < 36L * 60 * 60 * 1000)
                            return f;
                    }
                }
        } catch (Exception e) {
            return null;
        }
        return null;
    }

    /**
     * Reads the whole file in a single read of the size reported by available() and decodes it as
     * UTF-8. It returns null when the file is null or an IOException occurs.
     */
    public static String readCrashFile(Context context, File file) {
        String text = null;
        if (file == null) return text;
        try {
            InputStream is = new FileInputStream(file.getAbsolutePath());
            int size = is.available();
            byte[] buffer = new byte[size];
            is.read(buffer);
            is.close();
            text = new String(buffer, "UTF-8");
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        return text;
    }

    /**
     * Only the first signature is used because the loop returns on its first pass. Index 0 holds
     * that signature's hashCode as text; index 1 holds its SHA-1 digest in Base64 DEFAULT form,
     * which ends with a newline. It returns null on any exception or when there are no signatures.
     */
    public static String[] getSignatureHashes(Context context) {
        PackageInfo packageInfo = null;
        try {
            packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
            for (Signature signature : packageInfo.signatures) {
                MessageDigest md = MessageDigest.getInstance("SHA");
                md.update(signature.toByteArray());
                String hashKey = new String(Base64.encode(md.digest(), Base64.DEFAULT));
                String userId = signature.hashCode() + "";
                return new String[]{userId, hashKey};
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public static void postContent(final Context context, String content, final File file) {
        if (!LauncherApplication.LAUNCHER_SEND_STATS || !LauncherApplication.LAUNCHER_SEND_CRASH)
            return;
        final String[] signatureHashes = getSignatureHashes(context);
        int app_version = 0;
        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            app_version = pInfo.versionCode;
        } catch (Exception e) {
            return;
        }
        // When no content is passed in, the file supplies it. An empty or unreadable file is
        // deleted so it is not retried. Text read from a file is sent only if it contains the
        // "Version: 1.1.4" marker, while content passed in by the caller skips that check.
        if (content == null || content.isEmpty()) {
            if (file != null)
                if (file.exists())
                    content = readCrashFile(context, file);
            if (content == null || content.isEmpty()) {
                if (file != null)
                    file.delete();
                return;
            }
            if (!content.contains("Version: 1.1.4")) return;
        }
        final HashMap<String, String> maps = new HashMap<>();
        // Without exactly two signature values nothing is sent and the file stays. A failed
        // version lookup above also returns early without sending.
        if (signatureHashes == null || signatureHashes.length != 2) return;
        maps.put("User", signatureHashes[0]);
        maps.put("KeyPass", signatureHashes[1]);
        maps.put("app_version", app_version + "");
        maps.put("android_version", Build.VERSION.RELEASE + "");
        maps.put("device", Build.DEVICE);
        maps.put("model", Build.MODEL);
        maps.put("product", Build.PRODUCT);
        maps.put("brand", Build.BRAND);
        maps.put("api_version", Build.VERSION.SDK_INT + "");
        maps.put("error_content", content);
        maps.put("locale", Locale.getDefault() + "");
        OkHttpClient okClient = new OkHttpClient.Builder().build();
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(System.getProperty("backend.url", API._URL_BASE))
                .client(okClient)
                .build();
        API taskService = retrofit.create(API.class);
        Call<ResponseBody> call = taskService.sendCrash(maps);
        // The request runs asynchronously. The file is deleted only on an HTTP success whose JSON
        // has "error" false. A missing key defaults to true, so the file is kept. Network failures
        // are ignored, leaving the file for a later onStart, and only if it is still under 36
        // hours old.
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (response.isSuccessful()) {
                    try {
                        String result = response.body().string();
                        try {
                            JSONObject json = new JSONObject(result);
                            boolean error = json.optBoolean("error", true);
                            if (!error)
                                if (file != null)
                                    if (file.exists())
                                        file.delete();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        Log.e("RESULT", result);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {

            }
        });
    }

    /**
     * sendCrash sends each map entry as a form field in a POST to the crash-report path, relative
     * to the base URL chosen in postContent.
     */
    public interface API {
        final String _URL_BASE = "http://crash-reports.example";

        @FormUrlEncoded
        @POST("/errorreporting/crashreport.php")
        Call<ResponseBody> sendCrash(@FieldMap HashMap<String, String> params);
    }
}
