package com.jalmetor.mask.util.media;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;

/**
 * Scans one new media file into the media store as soon as it is created, and disconnects once
 * the scan is done.
 */
public class MediaScanner implements MediaScannerConnection.MediaScannerConnectionClient {
    private final MediaScannerConnection mConnection;
    private final Uri mMediaUri;

    public MediaScanner(Context context, Uri mediaUri) {
        mMediaUri = mediaUri;
        mConnection = new MediaScannerConnection(context, this);
        mConnection.connect();
    }

    @Override
    public void onMediaScannerConnected() {
        mConnection.scanFile(mMediaUri.getPath(), null);
    }

    @Override
    public void onScanCompleted(String path, Uri uri) {
        mConnection.disconnect();
    }
}
