/*
 * Stands in for the device around the attachment tests. `host()` grants storage permissions,
 * registers `Store` under the authority "media", adds MIME mappings and returns a fresh helper.
 * `photo` and `video` write real files into the app's external files directory and append matching
 * rows to the static `sRows`. `Store.query` serves those rows in reverse order.
 * `runStartedServices` takes the service intents the app has started and delivers them to one
 * `MultipartFileGeneratorService` controller.
 */
package com.jalmetor.mask.message;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import com.jalmetor.mask.Application;
import com.jalmetor.mask.net.MultipartFileGeneratorService;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

/**
 * The host's media for the attachment tests: files on the device, the media store's rows for
 * them (the grid's source), the MIME map and a video's metadata, and the host starting the
 * upload service the app asks for.
 */
final class Media {
    /**
     * Static, so every `Media` and `Store` share it, and nothing here clears it. Row ids come from
     * the list size, so they are 1-based in insertion order.
     */
    private static final List<Object[]> sRows = new ArrayList<>();
    /**
     * This holds the service controller between calls, so successive commands reach the same
     * instance.
     */
    private ServiceController<MultipartFileGeneratorService> mService;

    /** The device's media store: the rows added here, newest first. */
    public static class Store extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // The column order must match the `Object[]` rows built in `photo` and `video`: id,
            // path, media type, MIME type, duration.
            MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.Files.FileColumns._ID, MediaStore.Files.FileColumns.DATA,
                    MediaStore.Files.FileColumns.MEDIA_TYPE, MediaStore.Files.FileColumns.MIME_TYPE, MediaStore.Files.FileColumns.DURATION});
            // Walking backwards puts the last row added first. The projection, selection and sort
            // order are ignored.
            for (int i = sRows.size() - 1; i >= 0; i--) {
                cursor.addRow(sRows.get(i));
            }
            return cursor;
        }

        /**
         * The remaining provider operations return null or 0 and change nothing.
         */
        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    static Media host() {
        shadowOf(Application.get()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Robolectric.setupContentProvider(Store.class, "media");
        MimeTypeMap mimeTypes = MimeTypeMap.getSingleton();
        // These map the extensions of the files `photo` and `video` create.
        shadowOf(mimeTypes).addExtensionMimeTypeMapping("png", "image/png");
        shadowOf(mimeTypes).addExtensionMimeTypeMapping("jpg", "image/jpeg");
        shadowOf(mimeTypes).addExtensionMimeTypeMapping("mp4", "video/mp4");
        return new Media();
    }

    /** A 40x30 PNG photo in the media store. */
    File photo(String name) throws Exception {
        File file = new File(Application.get().getExternalFilesDir(null), name);
        // `TYPE_INT_RGB` starts all black, and the single red pixel at (5, 5) keeps the image from
        // being uniform.
        BufferedImage image = new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB);
        image.setRGB(5, 5, 0xff0000);
        ImageIO.write(image, "png", file);
        // The first photo added gets id 1. Images carry a duration of 0.
        sRows.add(new Object[]{sRows.size() + 1, file.getPath(), MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE, "image/png", 0});
        return file;
    }

    /** A video of the given size in the media store, whose bitrate (2 Mbit/s) asks for compression. */
    File video(String name, int bytes) throws Exception {
        File file = new File(Application.get().getExternalFilesDir(null), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            byte[] data = new byte[bytes];
            for (int i = 0; i < bytes; i++) {
                // The cast keeps the low byte, so the content varies; for example, i = 9 gives
                // 279, which is stored as 23.
                data[i] = (byte) (i * 31);
            }
            out.write(data);
        }
        // The metadata is keyed by the file's URI string. A 4000 ms duration matches the store
        // row's duration column.
        ShadowMediaMetadataRetriever.addMetadata(Uri.fromFile(file).toString(), MediaMetadataRetriever.METADATA_KEY_BITRATE, "2000000");
        ShadowMediaMetadataRetriever.addMetadata(Uri.fromFile(file).toString(), MediaMetadataRetriever.METADATA_KEY_DURATION, "4000");
        sRows.add(new Object[]{sRows.size() + 1, file.getPath(), MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO, "video/mp4", 4000});
        return file;
    }

    /** Delivers the upload requests the app has made to the service, as the host does. */
    int runStartedServices() {
        int started = 0;
        Intent intent;
        // The loop drains every queued start in the order the app made them.
        while ((intent = shadowOf(Application.get()).getNextStartedService()) != null) {
            // A new controller is built when none exists or the last service stopped itself.
            // Otherwise the running instance gets the command.
            if (mService == null || shadowOf(mService.get()).isStoppedBySelf()) {
                mService = Robolectric.buildService(MultipartFileGeneratorService.class, intent).create();
            }
            // Start ids count from 1 within each call, and the final count is returned.
            mService.withIntent(intent).startCommand(0, ++started);
        }
        return started;
    }

    MultipartFileGeneratorService service() {
        // Returns null until a service intent has been delivered.
        return mService == null ? null : mService.get();
    }
}
