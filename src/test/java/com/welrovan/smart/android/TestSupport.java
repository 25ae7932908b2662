/*
 * Shared test plumbing: a lifecycle plug-in that resets static state before each test's
 * Application is created, plus helpers that sign a user in, start and stop the local backend, and
 * read a database path. The helpers idle the main looper so callbacks posted there have run before
 * they return. startBackend and stopBackend must be paired, because the URL is a process-wide
 * system property that every later test would otherwise see.
 */
package com.welrovan.smart.android;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.ApiException;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.GoogleAuthProvider;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.welrovan.smart.android.contest.utils.ApiRef;
import com.welrovan.smart.android.contest.utils.UserSettings;

import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;

import java.io.IOException;
import java.lang.reflect.Field;

import backend.BackendServer;

/**
 * Test-only support. Robolectric runs every test in one process, so the app's static singletons would
 * outlive the Application they were made with: as a lifecycle plug-in (see META-INF/services) this
 * clears them before each test's Application is created, as if each test were a new process.
 */
public class TestSupport implements TestEnvironmentLifecyclePlugin {

    @Override
    public void onSetupApplicationState() {
        // Each pair names a class and one of its static fields, which is set to null. A renamed or
        // missing field throws a ReflectiveOperationException, which is rethrown as
        // IllegalStateException and fails setup.
        String[][] singletons = {
                {"com.welrovan.smart.android.contest.utils.UserSettings", "_instance"},
                {"com.welrovan.smart.android.contest.utils.ApiRef", "_instance"},
                {"com.welrovan.smart.android.settings.AppSettings", "_instance"},
                {"com.welrovan.smart.android.settings.LockSetting", "_instance"},
                {"com.welrovan.smart.android.LauncherAppState", "INSTANCE"},
                {"com.welrovan.smart.android.LauncherAppState", "sContext"},
                {"com.welrovan.smart.android.theme.utils.ThemeUtils", "sInstance"},
                {"com.welrovan.smart.android.search.utils.DataHandler", "_instance"},
                {"com.welrovan.smart.android.search.utils.CameraHandler", "_instance"},
                {"com.welrovan.smart.android.screenlock.locker.LockScreenViewController", "_instance"},
                {"com.welrovan.smart.android.screenlock.locker.ScreenLockImpl", "_instance"},
                {"com.welrovan.smart.android.diy.ThemeHelper", "sContext"},
                {"com.welrovan.smart.android.diy.ThemeHelper", "sPackage"},
                {"com.welrovan.smart.android.diy.ThemeHelper", "sResources"},
                {"com.welrovan.smart.android.contest.utils.ContestUtils", "_toast"},
                {"com.google.firebase.database.FirebaseDatabase", "instance"},
                {"com.google.firebase.auth.FirebaseAuth", "instance"},
                {"com.appsflyer.AppsFlyerLib", "ͺ"},
        };
        // The real VM name is kept so it can be put back right after the class below is loaded.
        String vm = System.getProperty("java.vm.name");
        try {
            // Retrofit calls back on the main thread, as on a device, only when it sees the Android VM.
            System.setProperty("java.vm.name", "Dalvik");
            // Loading the class runs its static initialisation while the property reads Dalvik;
            // restoring the name straight afterwards keeps the rest of the environment unchanged.
            Class.forName("retrofit2.Platform");
            System.setProperty("java.vm.name", vm);
            for (String[] s : singletons) {
                Field f = Class.forName(s[0]).getDeclaredField(s[1]);
                // Needed because the fields may be private; the null target is allowed since they
                // are static.
                f.setAccessible(true);
                f.set(null, null);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        // These plain static flags are reset by assignment instead of reflection.
        Launcher.mShouldRestart = false;
        Launcher.mShouldChangeWallpaper = false;
        com.welrovan.smart.android.screenlock.LockService.isStarted = false;
        // Stops an uncaught-exception handler set in an earlier test's Application from catching
        // failures in the next one.
        Thread.setDefaultUncaughtExceptionHandler(null);
    }

    /** Signs a user in the way the dashboard does after the sign-in screen returns. */
    public static FirebaseUser signIn(Context context, String name, String email) {
        // The ID token is built from String.hashCode, which Java fixes, so the same email gives
        // the same token on every run.
        Intent result = new Intent()
                .putExtra("idToken", "uid-" + email.hashCode())
                .putExtra("displayName", name)
                .putExtra("email", email)
                .putExtra("photoUrl", "http://127.0.0.1:1/" + name + ".jpg");
        GoogleSignInAccount account;
        try {
            // getResult throws ApiException when the intent does not yield an account.
            account = GoogleSignIn.getSignedInAccountFromIntent(result).getResult(ApiException.class);
        } catch (ApiException e) {
            throw new IllegalStateException(e);
        }
        FirebaseAuth.getInstance().signInWithCredential(GoogleAuthProvider.getCredential(account.getIdToken(), null));
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        // The uid is stored before the user is loaded; the callback is null, so completion is
        // observed only through the idle below.
        UserSettings.get(context).setUserId(user.getUid());
        ApiRef.get().loadUser(context, user, null);
        shadowOf(Looper.getMainLooper()).idle();
        return user;
    }

    /** Starts the backend replacement on this machine and points the app's base URLs at it. */
    public static BackendServer startBackend() throws IOException {
        BackendServer server = BackendServer.start();
        // The URL stays valid only while this server runs.
        System.setProperty("backend.url", server.url());
        return server;
    }

    public static void stopBackend(BackendServer server) {
        // The property is cleared first so later tests cannot reach a stopped server. A null
        // server is tolerated, so teardown still works after a failed start.
        System.clearProperty("backend.url");
        if (server != null)
            server.stop();
    }

    /** What the database holds at a path (maps, Longs, Strings…), or null. */
    public static Object read(String path) {
        // The one-element array lets the anonymous listener write a result, since it can capture
        // only effectively final locals.
        final Object[] value = new Object[1];
        FirebaseDatabase.getInstance().getReference(path).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                value[0] = snapshot.getValue();
            }

            @Override
            public void onCancelled(DatabaseError error) {
            }
        });
        // A value posted through the main looper arrives during this idle. If nothing arrives, or
        // onCancelled fires instead, null is returned.
        shadowOf(Looper.getMainLooper()).idle();
        return value[0];
    }
}
