package com.jalmetor.mask.chatroom;

import android.os.Handler;

import com.jalmetor.mask.Application;
import com.jalmetor.mask.location.PlaceIdentifier;
import com.jalmetor.mask.net.RequestRetryRunnable;
import com.jalmetor.mask.util.LogWriter;

import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * This class is responsible for scheduling and performing retries for operations of ChatroomContentCoordinator.
 */
public class ChatroomContentCoordinatorRetryManager {

    /**
     * Created eagerly when the class loads, and the constructor calls Application.get(). The
     * application must therefore be set up before first use.
     */
    private static ChatroomContentCoordinatorRetryManager ourInstance = new ChatroomContentCoordinatorRetryManager();

    public static ChatroomContentCoordinatorRetryManager getInstance() {
        return ourInstance;
    }

    /**
     * Contains tags for all ongoing tasks that have a retry scheduled.
     * We need to avoid having two or more tasks with the same parameters performing retry at the same time.
     */
    private Set<String> mRescheduledChatroomContentCalls;

    /**
     * Retries are posted to the main looper. The tag set has no synchronization, so scheduling and
     * completion must stay on that same thread.
     */
    private Handler mMainHandler;

    private ChatroomContentCoordinatorRetryManager() {
        mRescheduledChatroomContentCalls = new HashSet<>();
        mMainHandler = new Handler(Application.get().getMainLooper());
    }

    /**
     * This method receives requests to schedule new content fetch retries
     * and might reject them if the same request is already scheduled
     *
     * @param retryToken A token containing data necessary for scheduling a retry. If this request is rejected,
     *                   this token object will NOT be prepared for a new retry attempt.
     */
    void scheduleRetry(PlaceIdentifier checkinIdentifier, int contentFlags, Long channelId, boolean deleteOldContent, Map<String, Object> conditions, RequestRetryRunnable.RetryToken retryToken) {
        // The tag covers only place, channel and content flags. Two requests differing only in
        // deleteOldContent or conditions count as duplicates, and the second is rejected.
        String tag = createTag(checkinIdentifier, channelId, contentFlags);

        LogWriter.writeLog("RETRY_CHECK", "Trying to schedule a retry for: " + tag + ". Number of allowed attempts? " + retryToken.mMaximumAllowedAttempts);

        // Rejected requests return before prepareForRetry, so their token keeps its current
        // attempt state.
        if (!Application.get().isApplicationVisible() || mRescheduledChatroomContentCalls.contains(tag) || retryToken.allowedAttemptsExceeded()) {
            LogWriter.writeLog("RETRY_CHECK", "Aborting retry for: " + tag + ". Was app in background? " + !Application.get().isApplicationVisible() +
                    ". Was tag already scheduled? " + mRescheduledChatroomContentCalls.contains(tag) + ". Number of attempts exceeded? " + retryToken.allowedAttemptsExceeded() + ".");
            return;
        }

        // An existing tag is kept so markContentCallAsComplete later removes the same key that was
        // added here.
        if (retryToken.getTag() == null) {
            retryToken.setTag(tag);
        }
        // Runs before the delay is read, so both the log and postDelayed use the value after
        // preparation.
        retryToken.prepareForRetry();

        LogWriter.writeLog("RETRY_CHECK", "Pending retry: " + tag + ". Time to execute: " + retryToken.getDelayInMillis());
        FetchLocationChatRunnable fetchLocationChatRunnable = new FetchLocationChatRunnable(checkinIdentifier, contentFlags, channelId, deleteOldContent, conditions, retryToken);
        mMainHandler.postDelayed(fetchLocationChatRunnable, retryToken.getDelayInMillis());
        // The tag stays until markContentCallAsComplete is called; the runnable itself never
        // removes it. A retry that skips completion blocks every later retry with the same tag.
        mRescheduledChatroomContentCalls.add(tag);
    }

    /**
     * Marks the operation as complete by removing it from the set (if it was present).
     */
    void markContentCallAsComplete(RequestRetryRunnable.RetryToken retryToken) {
        if (retryToken.getTag() != null) {
            mRescheduledChatroomContentCalls.remove(retryToken.getTag());
            LogWriter.writeLog("RETRY_CHECK", "Tag removed: " + retryToken.getTag() + ". Currently scheduled calls: " + mRescheduledChatroomContentCalls);
        }
    }

    void removeAllPendingRetries() {
        // Only clears messages posted through this Handler instance, not other work on the main
        // looper. The log below therefore always shows an empty set.
        mMainHandler.removeCallbacksAndMessages(null);
        mRescheduledChatroomContentCalls.clear();
        LogWriter.writeLog("RETRY_CHECK", "Removing everything. Here is list of scheduled calls: " + mRescheduledChatroomContentCalls);
    }


    /**
     * Creates a tag that will uniquely identify a retry attempt.
     */
    private String createTag(PlaceIdentifier checkinIdentifier, Long channelId, int contentFlag) {
        // A null channel is encoded as -1. Example: place 42, type t, no channel, flag 3 gives
        // "checkin_identifier:42+t|channel_id:-1|content_flag:3". Locale.US keeps the digits
        // ASCII.
        long channelIdLong = channelId == null ? -1L : channelId.longValue();
        return String.format(Locale.US, "checkin_identifier:%d+%s|channel_id:%d|content_flag:%d",
                                         checkinIdentifier.getPlaceId(), checkinIdentifier.getPlaceType(), channelIdLong, contentFlag);
    }


    /**
     * A Runnable that will be executed after the initial failed content call.
     */
    private class FetchLocationChatRunnable extends RequestRetryRunnable {

        private PlaceIdentifier mPlaceIdentifier;
        private int mType;
        private Long mChannelId;
        private boolean mAllParticipants;
        private Map<String, Object> mParameters;

        FetchLocationChatRunnable(PlaceIdentifier placeIdentifier, int type, Long channelId, boolean allParticipants, Map<String, Object> parameters, RetryToken token) {
            super(token);
            mPlaceIdentifier = placeIdentifier;
            mType = type;
            mChannelId = channelId;
            mAllParticipants = allParticipants;
            mParameters = parameters;
        }

        @Override
        public void run() {
            LogWriter.writeLog("RETRY_CHECK", "We are about to retry run for: " + getRetryToken().getTag());
            ChatroomContentCoordinator.getInstance().fetchContent(mPlaceIdentifier, mType, mChannelId, mAllParticipants, mParameters, getRetryToken());
        }

    }

}
