/*
 * Starts InlineMessageReplyService with a bare intent that carries no message data, and expects
 * the replying error toast with no uncaught exception on any thread. The default
 * uncaught-exception handler is swapped for one that collects errors and is restored in the
 * finally block.
 */
package com.jalmetor.mask.notifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.jalmetor.mask.Application;
import com.jalmetor.mask.Backend;
import com.jalmetor.mask.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class InlineMessageReplyServiceTest {

    @Test
    public void aReplyWithoutItsMessagesIsRefusedWithoutCrashing() throws Exception {
        Backend.signIn("reply.abort@example.com", "Rae");
        List<Throwable> crashes = new ArrayList<>();
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        // Errors from any thread are recorded instead of ending the process, so they can be
        // asserted on.
        Thread.setDefaultUncaughtExceptionHandler((thread, error) -> crashes.add(error));
        try {
            Robolectric.buildService(InlineMessageReplyService.class, new Intent(Application.get(), InlineMessageReplyService.class))
                    .create().startCommand(0, 1);
            Backend.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
            // The extra second leaves time for a failure on a background thread after the toast.
            Thread.sleep(1000);
        } finally {
            // The handler is restored even if the waits fail, so later tests keep the usual one.
            Thread.setDefaultUncaughtExceptionHandler(previous);
        }
        assertEquals(Application.get().getString(R.string.error_something_went_wrong_replying_to_message), ShadowToast.getTextOfLatestToast());
        assertTrue(crashes.toString(), crashes.isEmpty());
    }
}
