/*
 * Captures the activity's visible window as a bitmap, blurs it on a background thread with the
 * RenderScript blur intrinsic, and sets the result as the container's top-aligned background
 * before notifying the listener. The capture runs synchronously in the caller, the blur in
 * doInBackground, and the view update and callback in onPostExecute on the UI thread. If blurring
 * fails, the unblurred capture is used instead.
 */
package com.jalmetor.mask.util.media;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;
import android.view.Gravity;
import android.view.View;

public class BlurUtil {
    public static void createUnderlyingBlurredActivityImage(Activity activity, View container, int blurRadius, final BlurCompletionListener blurCompletionListener) {
        // capture current layout image
        View rootView = activity.getWindow().getDecorView();
        Rect displayFrame = new Rect();
        rootView.getWindowVisibleDisplayFrame(displayFrame);

        rootView.setDrawingCacheEnabled(true);
        // The crop starts at the visible frame's top, so the area above it is left out of the
        // image.
        Bitmap backgroundImage = Bitmap.createBitmap(rootView.getDrawingCache(), 0, displayFrame.top, displayFrame.width(), displayFrame.height(), null, true);
        rootView.setDrawingCacheEnabled(false);

        AsyncTask<Bitmap, Void, Bitmap> runner = new AsyncTask<Bitmap, Void, Bitmap>() {
            @Override
            protected Bitmap doInBackground(Bitmap... bitmaps) {
                Bitmap bgImg = bitmaps[0];
                RenderScript rs = null;
                try {
                    //Create renderscript
                    rs = RenderScript.create(activity);
                    // The mutable copy receives the blur output; if copying fails, the unblurred
                    // capture is returned.
                    Bitmap outImg = bgImg.copy(bgImg.getConfig(), true);
                    if (outImg == null) return bgImg;
                    //Create allocation from Bitmap
                    Allocation background = Allocation.createFromBitmap(rs, bgImg);
                    //Create allocation with the same type
                    Allocation blurredOutput = Allocation.createTyped(rs, background.getType());
                    //Create script
                    ScriptIntrinsicBlur blurRS = ScriptIntrinsicBlur.create(rs, Element.U8_4(rs));
                    //Set blur radius (maximum 25.0)
                    blurRS.setRadius(blurRadius);
                    //Set input for script
                    blurRS.setInput(background);
                    //Call script for output allocation
                    blurRS.forEach(blurredOutput);
                    //Copy script result into bitmap
                    blurredOutput.copyTo(outImg);

                    // The input is recycled only after copyTo has written the output.
                    bgImg.recycle();
                    bgImg = outImg;
                } catch (Exception ignored) {
                    // fall back on the unblurred image
                } finally {
                    if (rs != null) {
                        rs.destroy();
                    }
                }
                return bgImg;
            }

            @Override
            protected void onPostExecute(Bitmap bgImg) {
                super.onPostExecute(bgImg);
                if (bgImg != null) {
                    final Drawable backgroundDrawable = new BitmapDrawable(activity.getResources(), bgImg);
                    ((BitmapDrawable) backgroundDrawable).setGravity(Gravity.TOP);
                    container.setBackground(backgroundDrawable);
                }
                if (blurCompletionListener != null)
                    blurCompletionListener.onComplete(bgImg != null ? true : false);
            }
        };
        // AsyncTask.execute must be called on the main thread, so this method must be called there
        // too.
        runner.execute(backgroundImage);
    }

    public interface BlurCompletionListener {
        void onComplete(boolean success);
    }
}
