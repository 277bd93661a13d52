package com.jalmetor.library.core.views;

import android.content.Context;
import android.util.AttributeSet;

import com.jalmetor.library.Application;
import com.jalmetor.library.R;

/**
 * TextView version of UpdatableButton that animates trailing periods after a message.
 */
public class UpdatableTextView extends TypefacedTextView {
    private CharSequence mNonUpdatingText;

    private UpdateConfirmButtonRunnable mUpdateConfirmRunnable;

    public UpdatableTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public UpdatableTextView(Context context) {
        super(context);
        init();
    }

    private void init(){
        mUpdateConfirmRunnable = new UpdateConfirmButtonRunnable();
    }

    /**
     * Will cause the view to continuously update its text to
     * "[confirmMessage]" -> "[confirmMessage]." -> "[confirmMessage].." -> "[confirmMessage]..."
     * This is useful for deferring the user during longer operations by
     * visually displaying that the application is working on something.
     *
     * @param confirmMessage message shown before the animated periods
     */
    public void startUpdatingText(String confirmMessage){
        // Stop first so only one runnable is ever queued and mNonUpdatingText keeps the text from
        // before any animation.
        stopUpdatingText();
        mNonUpdatingText = getText();
        mUpdateConfirmRunnable.setConfirmText(confirmMessage);
        mUpdateConfirmRunnable.resetEllipsesCount();

        post(mUpdateConfirmRunnable);
    }

    /**
     * Stops updating the text of the view and restores the text it had before updating started
     */
    public void stopUpdatingText(){
        removeCallbacks(mUpdateConfirmRunnable);
        // Null while not updating, so a stop that follows no start leaves the text unchanged and
        // a text set since the last stop is kept.
        if(mNonUpdatingText != null)
            setText(mNonUpdatingText);
        mNonUpdatingText = null;
    }

    private class UpdateConfirmButtonRunnable implements Runnable{
        String mConfirmText = "";
        String mPeriod = Application.get().getString(R.string.period_sign);

        int mEllipsesCount;

        @Override
        public void run() {
            String ellipses = "";

            for(int i=0; i<mEllipsesCount; i++)
                ellipses += mPeriod;

            setText(mConfirmText + ellipses);

            updateEllipsesCount();
            // Keeps rescheduling itself every 500 ms until removeCallbacks is called.
            postDelayed(this, 500);
        }

        void updateEllipsesCount(){
            // Counts 0 through 3 and wraps: "msg", "msg.", "msg..", "msg...", then "msg" again.
            int newCount = (mEllipsesCount == 3 ? 0 : mEllipsesCount + 1);
            mEllipsesCount = newCount;
        }

        void resetEllipsesCount(){
            mEllipsesCount = 0;
        }

        void setConfirmText(String text){
            mConfirmText = text;
        }
    }

}
