/*
 * Checks that ApiRef.loadCurrentTime reports the server's time while the backend runs and the
 * device clock once it stops. Also checks that ContestUtils.calendarDaysBetween counts calendar
 * days rather than 24-hour blocks across a daylight-saving change.
 */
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
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import backend.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class CurrentTimeTest {
    private BackendServer server;

    @After
    public void tearDown() {
        TestSupport.stopBackend(server);
    }

    /**
     * Collects every callback value in a list, polls up to 500 times with 10 ms sleeps, about five
     * seconds, and then requires exactly one call.
     */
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
        // One request reached the backend, so the value came from it; the bounds check it lies
        // within the device's own clock readings around the call.
        assertEquals(1, server.timeRequests());
        assertTrue(time >= before && time <= System.currentTimeMillis());

        server.stop();
        before = System.currentTimeMillis();
        time = loadTime();
        // The count stays at 1 after stop, so the second time came from the device clock without
        // reaching the server.
        assertEquals(1, server.timeRequests());
        assertTrue(time >= before && time <= System.currentTimeMillis());
    }

    @Test
    public void daysBetweenCountCalendarDaysAcrossDaylightSaving() {
        TimeZone zone = TimeZone.getDefault();
        // The default zone is global, so it is restored in finally to keep other tests unaffected.
        TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
        try {
            // the clocks went forward on 8 March 2026 there
            Calendar start = Calendar.getInstance();
            start.set(2026, Calendar.MARCH, 7, 12, 0);
            Calendar end = Calendar.getInstance();
            end.set(2026, Calendar.MARCH, 9, 12, 0);
            // Noon to noon spans only 47 hours there, 169,200,000 ms, which is 1.96 days of
            // 86,400,000 ms and would truncate to 1; the expected answer is 2.
            assertEquals(2, ContestUtils.calendarDaysBetween(start.getTimeInMillis(), end.getTimeInMillis()));
        } finally {
            TimeZone.setDefault(zone);
        }
    }
}
