package com.jalmetor.library.tutorials;

import java.util.ArrayList;

/**
 * A demo that is composed of some action(s) that work in conjunction to describe
 * what is happening
 *
 * FullDemo will ensure the demo portions are run in order.
 *
 * Each DemoPortion should call notifyPortionCompleted when the portion is complete,
 * which advances the demo
 *
 */
public class FullDemo {

    private ArrayList<DemoPortion> mPortions;
    private int mCurrentPortion;
    /**
     * When false, the portions play from last to first.
     */
    boolean mForward;
    private FullDemoListener mListener;

    public FullDemo() {
        mPortions = new ArrayList<DemoPortion>();
        mForward = true;
    }

    /**
     * Links the portion back to this demo so that finishing it advances the demo.
     */
    public void addDemoPortion(DemoPortion portion) {
        portion.setDemoReference(this);
        mPortions.add(portion);
    }

    /**
     * A portion calls this when it finishes. At the last portion in the current direction, it
     * reports the end instead of moving, and the listener may be null.
     */
    void advanceDemo() {
        if((mForward && mCurrentPortion == mPortions.size() - 1)
            || (!mForward && mCurrentPortion == 0)) {
            if(mListener != null) {
                mListener.onDemoEnded();
            }
            return;
        }

        mCurrentPortion += mForward ? 1 : -1;
        if(mListener != null) {
            mListener.onDemoAdvance(mForward);
        }

        DemoPortion portion = mPortions.get(mCurrentPortion);

        portion.run();
    }


    public void setFullDemoListener(FullDemoListener listener) {
        mListener = listener;
    }

    public void start() {
        // With no portions, nothing runs and onDemoEnded is never reported.
        mCurrentPortion = mForward ? 0 : mPortions.size() - 1;
        if(mPortions.size() > 0) {
            mPortions.get(mCurrentPortion).run();
        }
    }

    public static interface FullDemoListener {
        void onDemoAdvance(boolean forward);

        void onDemoEnded();
    }
}
