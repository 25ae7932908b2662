package com.welrovan.smart.android.contest.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.welrovan.smart.android.TestSupport;
import com.welrovan.smart.android.contest.interfaces.IOnLoadCurrentTime;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import backend.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class CurrentTimeTest {
    private BackendServer server;

    @After
    public void tearDown() {
        TestSupport.stopBackend(server);
    }

    private long loadTime() throws InterruptedException {
        final List<Long> times = new ArrayList<>();
        ApiRef.get().loadCurrentTime("me", new IOnLoadCurrentTime() {
            @Override
            public void onTimeFetched(long time) {
                times.add(time);
            }
        });
        for (int i = 0; i < 500 && times.isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertEquals(1, times.size());
        return times.get(0);
    }

    @Test
    public void timeComesFromTheServerElseFromTheDevice() throws Exception {
        server = TestSupport.startBackend();
        long before = System.currentTimeMillis();
        long time = loadTime();
        assertEquals(1, server.timeRequests());
        assertTrue(time >= before && time <= System.currentTimeMillis());

        server.stop();
        before = System.currentTimeMillis();
        time = loadTime();
        assertEquals(1, server.timeRequests());
        assertTrue(time >= before && time <= System.currentTimeMillis());
    }
}
