/*
 * Tests crash reporting end to end against the local backend. An uncaught thread exception must
 * leave one file in files/crash that starts with the version and contains the message, and running
 * the application's onCreate again must post its text as a form and delete it. The second test
 * covers the cases that send nothing: a file 40 hours old, another version, sending switched off,
 * and an empty file. setUp gives the package a signature; tearDown restores LAUNCHER_SEND_CRASH.
 */
package com.welrovan.smart.android.backup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.Signature;
import android.os.Looper;

import com.pridanor.launcher.MyApplication;
import com.welrovan.smart.android.LauncherApplication;
import com.welrovan.smart.android.TestSupport;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Map;

import backend.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class CrashReportTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final File dir = new File(app.getFilesDir(), "crash");
    private BackendServer server;

    @Before
    public void setUp() throws IOException {
        server = TestSupport.startBackend();
        // an installed app is signed
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
                new Signature[]{new Signature("0a1b2c3d")};
    }

    @After
    public void tearDown() {
        // Restored here even when an assertion fails, because the static flag would otherwise
        // carry into later tests.
        LauncherApplication.LAUNCHER_SEND_CRASH = true;
        TestSupport.stopBackend(server);
    }

    /**
     * Always writes crash.txt, so each call replaces the previous file; every check in the second
     * test runs before the next overwrite. The timestamp is moved back by whole hours: 40 hours
     * gives 144,000,000 ms.
     */
    private File crashFile(String text, long hoursAgo) throws IOException {
        dir.mkdirs();
        File file = new File(dir, "crash.txt");
        FileWriter writer = new FileWriter(file);
        writer.write(text);
        writer.close();
        file.setLastModified(System.currentTimeMillis() - hoursAgo * 3600000L);
        return file;
    }

    private void idleFor(long ms) throws InterruptedException {
        // Alternates real 20 ms sleeps with main-looper idles, so work on other threads advances
        // in real time while its main-thread callbacks are delivered.
        for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; Thread.sleep(20))
            shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void crashIsReportedAtNextStartThenDeleted() throws Exception {
        // The exception reaches the default uncaught-exception handler, which is expected to have
        // written exactly one file.
        Thread crashing = new Thread(new Runnable() {
            @Override
            public void run() {
                throw new IllegalStateException("boom");
            }
        });
        crashing.start();
        crashing.join();
        File[] files = dir.listFiles();
        assertEquals(1, files.length);
        String text = new String(Files.readAllBytes(files[0].toPath()), "UTF-8");
        assertTrue(text, text.startsWith("Version: 1.1.4\n") && text.contains("boom"));

        ((MyApplication) app).onCreate();
        // Waits up to 250 rounds of about 20 ms, roughly 5 s, for the upload to complete and the
        // file to be deleted.
        for (int i = 0; i < 250 && files[0].exists(); i++)
            idleFor(20);

        assertFalse(files[0].exists());
        assertEquals(1, server.crashReports().size());
        Map<String, String> form = server.crashReports().get(0);
        assertEquals(text, form.get("error_content"));
        // The version is sent with its dots removed: 1.1.4 becomes 114.
        assertEquals("114", form.get("app_version"));
        assertFalse(form.get("User").isEmpty() || form.get("KeyPass").isEmpty());
        assertEquals(String.valueOf(android.os.Build.VERSION.SDK_INT), form.get("api_version"));
    }

    @Test
    public void onlyRecentFilesOfThisVersionAreSent() throws Exception {
        // A matching version 40 hours old stays on disk.
        File old = crashFile("Version: 1.1.4\nboom", 40);
        ((MyApplication) app).onCreate();
        assertTrue(old.exists());

        File other = crashFile("Version: 1.1.3\nboom", 1);
        ((MyApplication) app).onCreate();
        assertTrue(other.exists());

        // With sending switched off, even a recent file of the current version stays.
        LauncherApplication.LAUNCHER_SEND_CRASH = false;
        File unsent = crashFile("Version: 1.1.4\nboom", 1);
        ((MyApplication) app).onCreate();
        LauncherApplication.LAUNCHER_SEND_CRASH = true;
        assertTrue(unsent.exists());

        // An empty file is deleted.
        File empty = crashFile("", 1);
        ((MyApplication) app).onCreate();
        assertFalse(empty.exists());

        // After a further 300 ms, none of the four cases may have reached the server.
        idleFor(300);
        assertTrue(server.crashReports().isEmpty());
    }
}
