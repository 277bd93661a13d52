/*
 * Runs an array of Runnables one at a time on the main thread: the first after the given delay,
 * and each later one 1000 ms after the one before. So 3 instructions with a delay of 500 run at
 * about 500, 1500 and 2500 ms. A new send cancels any pending sequence, and closing stops all
 * later steps for good.
 */
package com.jalmetor.mask.guide;

import android.os.Handler;
import android.util.Log;

import com.jalmetor.mask.Application;
import com.jalmetor.mask.util.LogWriter;

public class MainWalkthroughInstructionExecutor {
    private Handler mMainThreadHandler = new Handler(Application.get().getMainLooper());
    private Runnable mInstructionExecutorRunnable;
    private int mInstructionIndex;
    /**
     * Never reset once set, so after closeAndCancelInstructions every queued or newly sent step
     * returns without running.
     */
    private boolean mClosed;

    public void sendInstructions(Runnable[] instructions, long delay) {
        cancelInstructions();
        mInstructionIndex = 0;
        LogWriter.writeLog(Log.DEBUG, "INSTRUCTION_SHIT","About to send instructions");
        mInstructionExecutorRunnable = new Runnable() {
            @Override
            public void run() {
                if (mClosed) {
                    return;
                }
                // The array must hold at least one element, since the first run reads index 0
                // unchecked.
                instructions[mInstructionIndex].run();
                mInstructionIndex += 1;
                if (mInstructionIndex < instructions.length) {
                    mMainThreadHandler.postDelayed(mInstructionExecutorRunnable, 1000);
                }
            }
        };
        mMainThreadHandler.postDelayed(mInstructionExecutorRunnable, delay);
    }

    public void cancelInstructions() {
        LogWriter.writeLog(Log.DEBUG, "INSTRUCTION_SHIT","Cancelling called");
        if (mInstructionExecutorRunnable != null) {
            mMainThreadHandler.removeCallbacks(mInstructionExecutorRunnable);
            mInstructionExecutorRunnable = null;
            LogWriter.writeLog(Log.DEBUG, "INSTRUCTION_SHIT","Actually cancelling");
        }
    }

    public void closeAndCancelInstructions() {
        mClosed = true;
        cancelInstructions();
    }
}
