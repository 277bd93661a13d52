/*
 * Tracks which users are currently typing and expires them after a timeout. addEntity records each
 * user by id with the local time a typing event arrived. Only the first event for a user notifies
 * the listener and starts a sweep on the main looper. The sweep drops users with no event for
 * STALE_TYPING_INTERVAL, notifies if any were dropped, and reschedules itself while anyone
 * remains. generateIndicatorContent formats the resulting array into a "typing" line.
 */
package com.jalmetor.mask.chatroom.channels;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;

import com.jalmetor.mask.R;
import com.jalmetor.mask.objects.TempAnonymousEntity;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class TypingMonitor {
    private Map<Long, TypingEntityInformation> mTypingEntities;
    private Handler mHandler;
    /**
     * True while a sweep is posted, so no more than one sweep is pending at a time.
     */
    private boolean mUpdatingActive;
    private TypingMonitorListener mListener;

    /**
     * Staleness threshold and sweep delay in milliseconds.
     */
    private static long STALE_TYPING_INTERVAL = 3000;

    public TypingMonitor() {
        mTypingEntities = new HashMap<>();
        mHandler = new Handler(Looper.getMainLooper());
    }

    public void setListener(TypingMonitorListener listener) {
        mListener = listener;
    }

    public void addEntity(TempAnonymousEntity entity, long sentTimestamp) {
        TypingEntityInformation entityInformation = mTypingEntities.get(entity.mId);
        if (entityInformation == null) {
            entityInformation = new TypingEntityInformation(entity,
                    sentTimestamp, System.currentTimeMillis());
            mTypingEntities.put(entity.mId, entityInformation);

            if (mListener != null) {
                notifyListener();
            }
            scheduleUpdateIfNeeded();
        }
        else if (sentTimestamp > entityInformation.mSentTimestamp) {
            entityInformation.mSentTimestamp = sentTimestamp;
            entityInformation.mReceivedTimestamp = System.currentTimeMillis();
        }
    }

    public void removeEntity(long entityId) {
        if (mTypingEntities.containsKey(entityId)) {
            mTypingEntities.remove(entityId);
            if (mListener != null) {
                notifyListener();
            }
        }
    }

    public TempAnonymousEntity getEntity(long entityId) {
        TypingEntityInformation entityInformation = mTypingEntities.get(entityId);
        return entityInformation == null ? null : entityInformation.mTempAnonymousEntity;
    }

    @SuppressWarnings("deprecation")
    public CharSequence generateIndicatorContent(Context context,
                                                 TempAnonymousEntity... typingEntities) {

        String name;
        // Needs at least one entity, or index 0 throws. With 4 entities the text uses the first
        // name and "3 others"; with exactly 2 it uses both names.
        if (typingEntities.length == 1) {
            name = context.getString(R.string.entity_is_typing_ellipses, typingEntities[0].getDisplayReadyName());
        } else {
            String nameTwo = typingEntities.length == 2 ? typingEntities[1].getDisplayReadyName() :
                    context.getString(R.string.number_others, typingEntities.length - 1);
            name = context.getString(R.string.entities_are_typing_ellipses,
                    typingEntities[0].getDisplayReadyName(), nameTwo);
        }
        // HTML is parsed so the string resources may carry markup; API 24+ uses the flagged
        // overload.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ?
                Html.fromHtml(name, Html.FROM_HTML_MODE_LEGACY) :
                Html.fromHtml(name);
    }

    private void updateEntitiesAndRepeat() {
        // Cleared first so the reschedule at the end of this pass can post a new sweep.
        mUpdatingActive = false;

        boolean removedSomething = false;
        for (Iterator<Long> iterator = mTypingEntities.keySet().iterator(); iterator.hasNext();) {
            Long entityId = iterator.next();
            TypingEntityInformation entityInformation = mTypingEntities.get(entityId);

            // If they're still typing, don't remove them
            if (System.currentTimeMillis() - entityInformation.mReceivedTimestamp < STALE_TYPING_INTERVAL) {
                continue;
            }
            // Removing through the iterator avoids a ConcurrentModificationException from changing
            // the map during iteration.
            iterator.remove();
            removedSomething = true;
        }

        if (removedSomething && mListener != null) {
            notifyListener();
        }
        if (!mTypingEntities.isEmpty()) {
            scheduleUpdateIfNeeded();
        }
    }

    private void notifyListener() {
        TempAnonymousEntity[] currentlyTypingEntities = new TempAnonymousEntity[mTypingEntities.size()];
        int index = 0;
        // Array order follows HashMap iteration, not the order typing began.
        for (TypingEntityInformation entityInformation : mTypingEntities.values()) {
            currentlyTypingEntities[index++] = entityInformation.mTempAnonymousEntity;
        }

        mListener.onTypingEntitiesUpdated(currentlyTypingEntities);
    }

    private void scheduleUpdateIfNeeded() {
        if (!mUpdatingActive) {
            mUpdatingActive = true;
            mHandler.postDelayed(() -> updateEntitiesAndRepeat(), STALE_TYPING_INTERVAL);
        }
    }

    private class TypingEntityInformation {
        TempAnonymousEntity mTempAnonymousEntity;
        long mSentTimestamp;
        long mReceivedTimestamp;

        private TypingEntityInformation(TempAnonymousEntity entity, long sentTimestamp,
                                       long receivedTimestamp) {
            mTempAnonymousEntity = entity;
            mSentTimestamp = sentTimestamp;
            mReceivedTimestamp = receivedTimestamp;
        }
    }

    public interface TypingMonitorListener {
        void onTypingEntitiesUpdated(TempAnonymousEntity... typingEntities);
    }
}
