package com.jalmetor.library.core.views;

import android.content.Context;
import android.util.AttributeSet;

import com.jalmetor.library.Application;
import com.jalmetor.library.R;

public class UpdatableButton extends TypefacedButton{
    private CharSequence mNonUpdatingText;

    private UpdateConfirmButtonRunnable mUpdateConfirmRunnable;

    public UpdatableButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init(){
        mUpdateConfirmRunnable = new UpdateConfirmButtonRunnable();
    }

    /**
     * Will cause the button text to continuously update its text to
     * "[confirmMessage]" -> "[confirmMessage]." -> "[confirmMessage].." -> "[confirmMessage]..."
     * This is useful for deferring the user during longer operations by
     * visually displaying that the application is working on something.
     *
     * @param confirmMessage message shown before the animated periods
     */
    public void startUpdatingText(String confirmMessage){
        // Stopping first cancels any running animation and puts the original text back, so a
        // second start still saves the real text and not an animated frame.
        stopUpdatingText();
        mNonUpdatingText = getText();
        mUpdateConfirmRunnable.setConfirmText(confirmMessage);
        mUpdateConfirmRunnable.resetEllipsesCount();

        post(mUpdateConfirmRunnable);
    }

    /**
     * Stops updating the text of the button and restores the text it had before updating started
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
        /**
         * Read once when the runnable is created.
         */
        String mPeriod = Application.get().getString(R.string.period_sign);

        int mEllipsesCount;

        @Override
        public void run() {
            String ellipses = "";

            for(int i=0; i<mEllipsesCount; i++)
                ellipses += mPeriod;

            setText(mConfirmText + ellipses);

            updateEllipsesCount();
            // Reposts itself every 500 ms until removeCallbacks in stopUpdatingText.
            postDelayed(this, 500);
        }

        void updateEllipsesCount(){
            // Cycles 0, 1, 2, 3, 0, so four frames per loop, one loop every 2 seconds.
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
