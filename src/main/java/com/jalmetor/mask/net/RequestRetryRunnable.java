/*
 * Base for a retryable task that carries a RetryToken holding an attempt count and an exponential
 * backoff delay. Subclasses supply run.
 */
package com.jalmetor.mask.net;

public abstract class RequestRetryRunnable implements Runnable {

    public static class RetryToken {

        private final static long INITIAL_BACKOFF_TIME = 1000;
        /**
         * Caps the delay at 1000 × 2^10 = 1,024,000 ms.
         */
        private final static long MAX_BACKOFF_TIME = INITIAL_BACKOFF_TIME * 2 * 2 * 2 * 2 * 2 * 2 * 2 * 2 * 2 * 2; // 1000 * 2^10

        public int mMaximumAllowedAttempts;

        private int mNumAttempts;
        private long mCurrentBackoffTimeInMillis;
        private String mTag;

        public RetryToken(int allowedAttempts) {
            mNumAttempts = 0;
            mMaximumAllowedAttempts = allowedAttempts;
        }

        /**
         * With 3 allowed attempts, this turns true after the third prepareForRetry.
         */
        public boolean allowedAttemptsExceeded() {
            return mNumAttempts >= mMaximumAllowedAttempts;
        }

        /**
         * Counts an attempt and doubles the delay: 1000, 2000, 4000 ms and so on, until it stays
         * at the cap.
         */
        public void prepareForRetry() {
            mNumAttempts++;
            mCurrentBackoffTimeInMillis =
                    Math.min(mCurrentBackoffTimeInMillis == 0 ? INITIAL_BACKOFF_TIME :
                            mCurrentBackoffTimeInMillis * 2, MAX_BACKOFF_TIME);
        }

        /**
         * Returns 0 until prepareForRetry has run at least once.
         */
        public long getDelayInMillis() {
            return mCurrentBackoffTimeInMillis;
        }

        public void setTag(String tag) {
            mTag = tag;
        }

        public String getTag() {
            return mTag;
        }
    }

    private RetryToken mRetryToken;

    public RequestRetryRunnable(RetryToken retryToken) {
        mRetryToken = retryToken;
    }

    public RetryToken getRetryToken() {
        return mRetryToken;
    }

}
