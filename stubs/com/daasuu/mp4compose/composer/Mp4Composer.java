/*
 * Stand-in for Mp4Composer (com.daasuu.mp4compose): the library isn't served here, and
 * re-encoding would outgrow its callers. It copies the input unchanged to the output on its own
 * thread, reporting progress (by bytes copied), then completion, cancellation or failure to the
 * listener on that thread. A plain copy can neither lower the bitrate nor trim, so both settings
 * are accepted and have no effect. Called members only.
 */
package com.daasuu.mp4compose.composer;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class Mp4Composer {

    public interface Listener {
        void onProgress(double progress);

        void onCompleted();

        void onCanceled();

        void onFailed(Exception exception);
    }

    private final Uri mSrcUri;
    private final String mDestPath;
    private final Context mContext;
    private Listener mListener;
    private volatile boolean mCanceled;

    public Mp4Composer(Uri srcUri, String destPath, Context context) {
        mSrcUri = srcUri;
        mDestPath = destPath;
        mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public Mp4Composer videoBitrate(int bitrate) {
        return this;
    }

    public Mp4Composer listener(Listener listener) {
        mListener = listener;
        return this;
    }

    public Mp4Composer trim(long trimStartMs, long trimEndMs) {
        return this;
    }

    public Mp4Composer start() {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                copy();
            }
        }, "Mp4Composer");
        thread.start();
        return this;
    }

    public void cancel() {
        mCanceled = true;
    }

    private void copy() {
        File destination = new File(mDestPath);
        try {
            long total = getSourceSize();
            long copied = 0;
            try (InputStream in = mContext.getContentResolver().openInputStream(mSrcUri);
                 OutputStream out = new FileOutputStream(destination)) {
                if (in == null) {
                    throw new IOException("Cannot open " + mSrcUri);
                }
                byte[] buffer = new byte[64 * 1024];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    if (mCanceled) {
                        break;
                    }
                    out.write(buffer, 0, read);
                    copied += read;
                    if (mListener != null && total > 0) {
                        mListener.onProgress(Math.min(1.0, copied / (double) total));
                    }
                }
            }
            if (mCanceled) {
                destination.delete();
                if (mListener != null) {
                    mListener.onCanceled();
                }
                return;
            }
            if (mListener != null) {
                if (total <= 0) {
                    mListener.onProgress(1.0);
                }
                mListener.onCompleted();
            }
        } catch (Exception e) {
            destination.delete();
            if (mListener != null) {
                mListener.onFailed(e);
            }
        }
    }

    /**
     * The size from the content provider, or the file's length; 0 when unknown.
     */
    private long getSourceSize() {
        if ("content".equalsIgnoreCase(mSrcUri.getScheme())) {
            try (Cursor cursor = mContext.getContentResolver().query(mSrcUri,
                    new String[]{OpenableColumns.SIZE}, null, null, null)) {
                if (cursor != null && cursor.moveToFirst() && !cursor.isNull(0)) {
                    return cursor.getLong(0);
                }
            } catch (RuntimeException e) {
                return 0;
            }
            return 0;
        }
        return mSrcUri.getPath() == null ? 0 : new File(mSrcUri.getPath()).length();
    }
}
