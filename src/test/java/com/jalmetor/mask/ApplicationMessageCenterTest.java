/*
 * Exercises the shared ApplicationMessageCenter. A message sent from a worker thread reaches
 * handlers only when the main looper runs, and on that looper. A handler that removes itself and
 * another during dispatch keeps both from hearing that message and later ones. A handler that
 * defers a message hears it again once, after onHandlerResumed and a looper pass.
 */
package com.jalmetor.mask;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.Message;

import com.jalmetor.library.interfaces.ApplicationMessageHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ApplicationMessageCenterTest {

    private final ApplicationMessageCenter mCenter = ApplicationMessageCenter.getInstance();

    @Test
    public void messagesFromAnyThreadAreHandedOutOnTheMainLooperAndAHandlerMayLeaveMidDispatch() throws Exception {
        List<String> seen = new ArrayList<>();
        ApplicationMessageHandler second = message -> seen.add("second");
        ApplicationMessageHandler first = new ApplicationMessageHandler() {
            @Override
            public void handleMessage(Message message) {
                seen.add(Looper.myLooper() == Looper.getMainLooper() ? "first on main" : "first elsewhere");
                // Both removals happen inside the first dispatch, so the second handler never
                // hears even this first message.
                mCenter.removeHandlerAsync(this);
                mCenter.removeHandlerAsync(second);
            }
        };
        mCenter.addHandlerAsync(first);
        mCenter.addHandlerAsync(second);

        Thread worker = new Thread(() -> mCenter.sendLocalMessage(Message.obtain(null, 901)));
        worker.start();
        worker.join();
        // The worker has finished, yet nothing was heard: delivery is posted to the main looper,
        // not run on the sending thread.
        assertTrue(seen.isEmpty());

        shadowOf(Looper.getMainLooper()).idle();
        // Sent after both handlers left, so it reaches no one and the list keeps its single entry.
        mCenter.sendLocalMessage(Message.obtain(null, 901));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("first on main"), seen);
    }

    @Test
    public void aDeferredMessageReachesItsHandlerWhenItResumes() {
        boolean[] resumed = {false};
        List<Object> received = new ArrayList<>();
        ApplicationMessageHandler screen = new ApplicationMessageHandler() {
            @Override
            public void handleMessage(Message message) {
                if (!resumed[0]) {
                    // While not resumed, the handler hands the message back to the center to keep
                    // for later.
                    mCenter.deferMessage(this, message);
                } else {
                    received.add(message.obj);
                }
            }
        };
        mCenter.addHandlerAsync(screen);
        mCenter.sendLocalMessage(Message.obtain(null, 902, "open settings"));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(received.isEmpty());

        resumed[0] = true;
        mCenter.onHandlerResumed(screen);
        // Resuming only posts the deferred message, so nothing arrives until the looper runs.
        assertTrue(received.isEmpty());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("open settings"), received);

        // A second resume delivers nothing more: the deferred message is handed out once.
        mCenter.onHandlerResumed(screen);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, received.size());
        // Unregisters the handler, since the center is a shared singleton.
        mCenter.removeHandlerAsync(screen);
    }
}
