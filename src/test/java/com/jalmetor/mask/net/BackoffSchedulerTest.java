package com.jalmetor.mask.net;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;

import com.jalmetor.mask.Backend;
import com.jalmetor.mask.chatroom.PresenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The presence update is retried after each refusal, waiting twice as long each time up to five minutes. */
@RunWith(RobolectricTestRunner.class)
public class BackoffSchedulerTest {

    @Test
    public void aRefusedPresenceUpdateIsRetriedWithDoublingDelaysUpToTheCap() throws Exception {
        Backend.waitFor(() -> true); // starts the replacement server, which refuses the updates
        ShadowLooper main = shadowOf(Looper.getMainLooper());

        // Nobody is logged in, so the server refuses every active-status update.
        PresenceManager.getInstance().present();

        List<Long> delays = new ArrayList<>();
        for (int attempt = 0; attempt < 11; attempt++) {
            long retryAt = nextRetryTime(main);
            delays.add(retryAt - SystemClock.uptimeMillis());
            main.idleFor(Duration.ofMillis(retryAt - SystemClock.uptimeMillis()));
        }
        assertEquals(Arrays.asList(1000L, 2000L, 4000L, 8000L, 16000L, 32000L, 64000L, 128000L, 256000L, 300000L, 300000L), delays);
    }

    /** Runs what is due, without moving the clock, until the refusal has scheduled the next attempt. */
    private static long nextRetryTime(ShadowLooper main) throws InterruptedException {
        for (int i = 0; i < 1000; i++) {
            main.idle();
            long next = main.getNextScheduledTaskTime().toMillis();
            if (next > SystemClock.uptimeMillis()) {
                return next;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no retry was scheduled");
    }
}
