package com.jalmetor.mask;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.jalmetor.library.interfaces.ApplicationMessageHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * App-wide local messages. Handlers register and unregister from any thread, even while a message
 * is being handed out. A message sent on the main thread is handed out before the send returns
 * (callers such as the walkthrough rely on that); one sent from another thread is posted to the
 * main looper. A handler that is not ready may defer a message, which it gets again when it
 * reports that it has resumed.
 */
public class ApplicationMessageCenter {

    private static final ApplicationMessageCenter ourInstance = new ApplicationMessageCenter();

    public static ApplicationMessageCenter getInstance() {
        return ourInstance;
    }

    private final CopyOnWriteArrayList<ApplicationMessageHandler> mHandlers = new CopyOnWriteArrayList<>();
    private final Map<ApplicationMessageHandler, List<Message>> mDeferredMessages = new HashMap<>();
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());

    private ApplicationMessageCenter() {
    }

    public void addHandlerAsync(ApplicationMessageHandler handler) {
        mHandlers.addIfAbsent(handler);
    }

    public void removeHandlerAsync(ApplicationMessageHandler handler) {
        mHandlers.remove(handler);
        synchronized (mDeferredMessages) {
            mDeferredMessages.remove(handler);
        }
    }

    /**
     * Hands the message to every registered handler. A handler removed before its turn is skipped.
     */
    public void sendLocalMessage(final Message message) {
        onMainThread(() -> {
            for (ApplicationMessageHandler handler : mHandlers) {
                if (mHandlers.contains(handler)) {
                    handler.handleMessage(message);
                }
            }
        });
    }

    /**
     * Hands the message to the first registered handler of the given class only.
     */
    public void sendLocalMessageOnce(final Message message, final Class<?> handlerClass) {
        onMainThread(() -> {
            for (ApplicationMessageHandler handler : mHandlers) {
                if (handlerClass.isInstance(handler)) {
                    handler.handleMessage(message);
                    return;
                }
            }
        });
    }

    private void onMainThread(Runnable delivery) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            delivery.run();
        } else {
            mMainHandler.post(delivery);
        }
    }

    /**
     * Keeps a copy of the message until onHandlerResumed is called for this handler.
     */
    public void deferMessage(ApplicationMessageHandler handler, Message message) {
        synchronized (mDeferredMessages) {
            List<Message> messages = mDeferredMessages.get(handler);
            if (messages == null) {
                messages = new ArrayList<>();
                mDeferredMessages.put(handler, messages);
            }
            messages.add(Message.obtain(message));
        }
    }

    /**
     * Hands the handler its deferred messages, in order, after the current main-looper turn (so
     * after the caller's onResume has finished).
     */
    public void onHandlerResumed(final ApplicationMessageHandler handler) {
        final List<Message> messages;
        synchronized (mDeferredMessages) {
            messages = mDeferredMessages.remove(handler);
        }
        if (messages == null) return;
        mMainHandler.post(() -> {
            for (Message message : messages) {
                handler.handleMessage(message);
            }
        });
    }
}
