/*
 * Checks when the video compressor re-encodes a clip and how it reports. video() makes a
 * zero-filled file of a given size and registers a bitrate for it with the shadow metadata
 * retriever, so no real decoding happens. A handler on the app's message centre collects
 * compression snapshots while a shared listener records the URI passed to onCompletion. A small,
 * low-bitrate clip comes back untouched. A high-bitrate clip is written to the destination, with
 * RUNNING then FINISHED snapshots tagged with its identifier.
 */
package com.jalmetor.mask.media.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.media.MediaMetadataRetriever;
import android.net.Uri;

import com.jalmetor.mask.Application;
import com.jalmetor.mask.ApplicationMessageCenter;
import com.jalmetor.mask.Backend;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class VideoCompressorTest {

    /**
     * setLength gives a file of exactly `size` bytes. The bitrate is keyed on the URI's data
     * source, so only a retriever opened on this same URI sees it.
     */
    static Uri video(String name, long size, int bitrate) throws Exception {
        File file = new File(Application.get().getCacheDir(), name);
        try (RandomAccessFile out = new RandomAccessFile(file, "rw")) {
            out.setLength(size);
        }
        Uri uri = Uri.fromFile(file);
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(Application.get(), uri),
                MediaMetadataRetriever.METADATA_KEY_BITRATE, String.valueOf(bitrate));
        return uri;
    }

    @Test
    public void aHighBitrateVideoIsReencodedWithProgressWhileASmallOneIsKept() throws Exception {
        List<VideoCompressionSnapshot> snapshots = new ArrayList<>();
        // Only messages of the one kind carrying VideoCompressionSnapshot objects are kept; any
        // other message would fail the cast.
        ApplicationMessageCenter.getInstance().addHandlerAsync(message -> {
            if (message.what == 119) snapshots.add((VideoCompressionSnapshot) message.obj);
        });
        // A one-element array lets the anonymous listener store the completed URI where the test
        // can read it.
        Uri[] result = new Uri[1];
        VideoCompressorListener listener = new VideoCompressorListener() {
            @Override public void onCompletion(Uri compressedVideoUri) { result[0] = compressedVideoUri; }
            @Override public void onFailure(Exception compressionException) { }
        };

        // Under 1 Mbit/s and 24 MiB: no re-encode, the source itself is the result.
        Uri small = video("small.mp4", 100_000, 800_000);
        // With 100,000 bytes and 800,000 bit/s both limits are unmet, so compress returns false.
        // The assertion right after shows onCompletion already ran with the source URI.
        assertFalse(new VideoCompressor(7L, small, listener).compress(Application.get(), null, null));
        assertEquals(small, result[0]);

        // 4,000,000 bit/s is above 1 Mbit/s while 2,000,000 bytes is well under 24 MiB, so the
        // bitrate alone forces the re-encode.
        Uri large = video("large.mp4", 2_000_000, 4_000_000);
        Uri destination = Uri.fromFile(new File(Application.get().getCacheDir(), "out.mp4"));
        // Returning true means work was started; completion arrives later through snapshots and
        // the listener.
        assertTrue(new VideoCompressor(8L, large, listener).compress(Application.get(), destination, null));
        // Only the newest snapshot is checked, and it must belong to identifier 8, so an earlier
        // FINISHED for another clip cannot end the wait.
        Backend.waitFor(() -> !snapshots.isEmpty() && snapshots.get(snapshots.size() - 1).getState() == CompressionState.FINISHED
                && snapshots.get(snapshots.size() - 1).getIdentifier() == 8L);
        assertEquals(destination, result[0]);
        // The destination must hold 2,000,000 bytes, the same size as the source.
        assertEquals(2_000_000, new File(destination.getPath()).length());
        // At least one RUNNING snapshot for identifier 8 shows progress was reported before the
        // finish.
        assertTrue(snapshots.stream().anyMatch(s -> s.getIdentifier() == 8L && s.getState() == CompressionState.RUNNING));
    }
}
