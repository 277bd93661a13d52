/*
 * Finds, names and copies media files for attachments, and launches the system camera or picker
 * that supplies them. A picked item comes back through retrieveAttachmentResourceFromIntent, where
 * getMimeType chooses the image or the video path. Each path reads the file path from the content
 * resolver on the calling thread. It then copies the file on the application executor into a
 * timestamped file from createSaveableLocationForUri, deletes the source and its media row, and
 * reports through the main looper. Photo captures depend on the URI that createExtraOutputUri
 * stores under last_extra_output_uri, so launchMediaIntent must run before the result is read.
 */
package com.jalmetor.mask.util.media;

import android.Manifest;
import android.app.Fragment;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.FileProvider;

import com.bumptech.glide.load.ImageHeaderParser;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.jalmetor.library.utils.FileUtil;
import com.jalmetor.mask.Application;
import com.jalmetor.mask.Constants;
import com.jalmetor.mask.R;
import com.jalmetor.mask.activities.BaseActivity;
import com.jalmetor.mask.helper.PermissionHelper;
import com.jalmetor.mask.objects.AttachmentResource;
import com.jalmetor.mask.util.LogWriter;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class MediaUtil {
    private static final String TAG = MediaUtil.class.getName();

    //Based off of internal media saving directory
    //Return null if storage cannot be accessed
    public static File getDefaultInternalMediaDirectory(int mediaType) {
        // Each known type maps to the matching app-specific external folder. Any other value,
        // unknown ones included, falls back to the documents folder.
        switch (mediaType) {
            case Constants.AttachmentType.IMAGE: // image
                return Application.get().getExternalFilesDir(Environment.DIRECTORY_PICTURES);
            case Constants.AttachmentType.VIDEO: // video
                return Application.get().getExternalFilesDir(Environment.DIRECTORY_MOVIES);
            case Constants.AttachmentType.AUDIO: // audio
                return Application.get().getExternalFilesDir(Environment.DIRECTORY_MUSIC);
            default:
                return Application.get().getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS);
        }
    }

    //Return null if storage cannot be accessed
    public static File getDefaultMediaDirectory() {
        // The folder is named after the app_name string and sits at the root of shared external
        // storage, not in the app-specific area.
        File mediaStorageDir = new File(Environment.getExternalStorageDirectory(), Application.get().getString(R.string.app_name));

        // Creation is tried only when the folder is missing; a failed mkdirs returns null, so
        // callers must check before building paths.
        if (!mediaStorageDir.exists() && !mediaStorageDir.mkdirs()) {
            return null;
        }

        return mediaStorageDir;
    }

    /**
     * Targets a 2048 by 2048 bitmap: the result is the share, in percent, that such a bitmap's
     * byte size is of the current size.
     */
    public static int getSuggestedBitmapCompressionQualityRatio(int existingBitmapByteSize) {
        final int maxDimensions = 2048;

        return getSuggestedBitmapCompressionQualityRatioForSize(existingBitmapByteSize, maxDimensions);
    }

    /**
     * Worked example: 2048*2048*4 = 16,777,216 bytes, so a 33,554,432-byte bitmap gives 50, and
     * any size at or below 16,777,216 gives 100. A size of 0 divides to infinity in double math,
     * rounds to Long.MAX_VALUE and also clamps to 100.
     */
    private static int getSuggestedBitmapCompressionQualityRatioForSize(int size, int targetDimension) {
        //4 represents the number of bytes per each pixel when creating a non-scaled Bitmap
        return (int) Math.min(100L, Math.round((((double) targetDimension * targetDimension * 4 * 100) / size)));
    }

    /**
     * Returns a MIME type, not an extension. Known image types become an extension, which
     * MimeTypeMap turns into a type such as image/png. Unknown types return defaultType as is,
     * without the lookup.
     */
    public static String getTypeFromImageType(ImageHeaderParser.ImageType imageType, String defaultType) {
        String extension;

        switch(imageType) {
            case JPEG:
                extension = "jpg";
                break;
            case GIF:
                extension = "gif";
                break;
            case PNG:
            case PNG_A:
                extension = "png";
                break;
            case WEBP:
            case WEBP_A:
                extension = "webp";
                break;
            default:
                return defaultType;
        }

        return MimeTypeMap.getSingleton()
                .getMimeTypeFromExtension(extension);
    }

    /**
     * Document URIs go through the documents-provider mapping and others through the
     * content-resolver lookup. Any exception is logged and falls back to the input URI, converted
     * with createFileUriIfNeeded when isPrivateUri is set.
     */
    public static Uri getMediaPath(Context context, Uri contentUri, boolean isPrivateUri) {
        try{
            if (DocumentsContract.isDocumentUri(context, contentUri)) {
                Uri mediaUri = getMediaPathFromDocumentsProvider(context, contentUri);

                return isPrivateUri ? FileUtil.createFileUriIfNeeded(mediaUri) : mediaUri;
            } else {
                return getMediaPathFromContentResolver(context, contentUri, isPrivateUri);
            }
        }catch (Exception e){
            LogWriter.writeCrashLog("Error converting to media path: "+e.getCause());
            return isPrivateUri ? FileUtil.createFileUriIfNeeded(contentUri) : contentUri;
        }
    }

    /**
     * External storage IDs have the form type:path, and only the primary volume is mapped. For
     * example, primary:DCIM/a.jpg becomes the external storage root plus /DCIM/a.jpg. Other
     * volumes, and authorities that match none of the branches, return the input URI.
     */
    private static Uri getMediaPathFromDocumentsProvider(Context context, Uri contentUri) {
        if (isExternalStorageDocument(contentUri)) {
            final String docId = DocumentsContract.getDocumentId(contentUri);
            final String[] split = docId.split(":");
            final String type = split[0];

            if ("primary".equalsIgnoreCase(type)) {
                return Uri.parse(Environment.getExternalStorageDirectory() + "/" + split[1]);
            }
        } else if (isDownloadsDocument(contentUri)) {
            final String id = DocumentsContract.getDocumentId(contentUri);
            // The downloads ID is parsed as a number and appended to the public downloads URI,
            // whose _data column holds the path. A non-numeric ID throws, and getMediaPath catches
            // it.
            contentUri = ContentUris.withAppendedId(
                    Uri.parse("content://downloads/public_downloads"), Long.valueOf(id));

            return Uri.parse(getDataColumn(context, contentUri, null, null));
        } else if (isMediaDocument(contentUri)) {
            final String docId = DocumentsContract.getDocumentId(contentUri);
            // Media document IDs have the form type:rowId, such as image:42. The type picks the
            // MediaStore table and the row ID becomes the _id argument; any other type leaves the
            // table null.
            final String[] split = docId.split(":");
            final String type = split[0];

            final Uri uri;
            if ("image".equals(type)) {
                uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
            } else if ("video".equals(type)) {
                uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
            } else if ("audio".equals(type)) {
                uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
            } else {
                uri = null;
            }

            final String selection = "_id=?";
            final String[] selectionArgs = new String[]{split[1]};
            contentUri = Uri.parse(getDataColumn(context, uri, selection, selectionArgs));
        }

        return contentUri;
    }

    /**
     * Returns the _data value of the first row, or null when there is no cursor or no row. A null
     * makes the callers' Uri.parse throw, which getMediaPath catches.
     */
    private static String getDataColumn(Context context, Uri uri, String selection, String[] selectionArgs) {
        final String column = "_data";
        final String[] projection = {column};

        try (Cursor cursor = context.getContentResolver().query(uri, projection, selection, selectionArgs, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                final int column_index = cursor.getColumnIndexOrThrow(column);
                return cursor.getString(column_index);
            }
        }
        return null;
    }

    /**
     * Only external image and video MediaStore URIs are queried, and their path is turned into a
     * file URI. That branch returns before the isPrivateUri conversion, which applies only to
     * other URIs, passed through otherwise unchanged.
     */
    public static Uri getMediaPathFromContentResolver(Context context, Uri contentUri, boolean isPrivateUri){
        Uri uri = contentUri;
        if(contentUri.toString().contains("content://media/external/video") || contentUri.toString().contains("content://media/external/images")){
            // Both DATA constants name the same _data column, so the branch below changes only
            // which constant is used.
            String[] proj = {MediaStore.Video.Media.DATA};

            if(contentUri.toString().contains("content://media/external/video")){
                proj = new String[]{MediaStore.Video.Media.DATA};
            }else if(contentUri.toString().contains("content://media/external/images")){
                proj = new String[]{MediaStore.Images.Media.DATA};
            }

            try (Cursor cursor = context.getContentResolver().query(contentUri, proj, null, null, null)) {

                cursor.moveToFirst();

                String filePath = Uri.parse(cursor.getString(cursor.getColumnIndex(proj[0]))).getPath();
                if (filePath == null) {
                    uri = null;
                } else {
                    File file = new File(filePath);
                    uri = Uri.fromFile(file);
                }
            }

            return uri;
        }

        return isPrivateUri ? FileUtil.createFileUriIfNeeded(uri) : uri;
    }

    /**
     * These three checks compare the authority with the external storage, downloads and media
     * document providers; a null authority matches none.
     */
    private static boolean isExternalStorageDocument(Uri uri) {
        return "com.android.externalstorage.documents".equals(uri.getAuthority());
    }

    private static boolean isDownloadsDocument(Uri uri) {
        return "com.android.providers.downloads.documents".equals(uri.getAuthority());
    }

    private static boolean isMediaDocument(Uri uri) {
        return "com.android.providers.media.documents".equals(uri.getAuthority());
    }

    public static void scanNewMedia(Uri mediaUri) {
        // The scanner instance is not kept; the call returns once it is constructed with the
        // application context.
        new MediaScanner(Application.get(), mediaUri);
    }

    /**
     * Builds a file URI but does not create the file. The name is a type prefix, a yyyyMMdd_HHmmss
     * stamp and the source extension. Returns null when the directory is unavailable.
     */
    public static Uri createSaveableLocationForUri(Uri originalUri, boolean privateUri) {
        // The type comes from the source URI's MIME type. It chooses both the private folder and
        // the name prefix.
        int type = AttachmentResource.attachmentTypeFromMimeType(getMimeType(originalUri));
        //Private media location?
        File fullMediaDirectory;
        if(privateUri){
            fullMediaDirectory = getDefaultInternalMediaDirectory(type);
        }
        else{
            fullMediaDirectory = getDefaultMediaDirectory();
        }

        if (fullMediaDirectory == null) {
            return null;
        }

        String mediaTypePrepend;
        switch (type) {
            case Constants.AttachmentType.IMAGE:
                mediaTypePrepend = "IMG_";
                break;
            case Constants.AttachmentType.VIDEO:
                mediaTypePrepend = "VID_";
                break;
            case Constants.AttachmentType.AUDIO:
                mediaTypePrepend = "AUD_";
                break;
            default:
                mediaTypePrepend = "";
                break;
        }

        // For example, an image source ending in .png gets IMG_, then the stamp, then .png. A
        // source with no extension gives a name ending in a bare dot.
        String timeDate = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date().getTime());
        String mediaName = mediaTypePrepend + timeDate + "." + getFileExtensionFromUrl(originalUri.toString());

        return Uri.fromFile(new File(fullMediaDirectory.getPath() + File.separator + mediaName));
    }

    public static void retrieveMediaUriFromIntent(Intent data, boolean privateUri, @NonNull IntentToMediaUriListener listener) {
        // Passes on the URI alone, or null when no resource was produced.
        retrieveAttachmentResourceFromIntent(data, privateUri, result -> listener.onMediaUriReady(result == null ? null : result.getUri()));
    }

    public static void retrieveAttachmentResourceFromIntent(@Nullable Intent data, boolean privateUri, @NonNull IntentToAttachmentResourceListener listener) {
        // No result data means a camera capture written to EXTRA_OUTPUT. The URI saved by
        // createExtraOutputUri is read back, and an empty string is used when none was stored.
        if (data == null || data.getData() == null) {
            Uri mediaUri = Uri.parse(Application.get().getPreferences().getString("last_extra_output_uri", ""));
            mediaUri = privateUri ? FileUtil.createFileUriIfNeeded(mediaUri) : mediaUri;

            listener.onAttachmentResourceReady(mediaUri == null ? null : new AttachmentResource(mediaUri, 1));
        } else if (data.getData() != null) {
            Uri uri = data.getData();
            String mimeType = getMimeType(uri);

            // Anything not reported as image/, an unknown MIME type included, takes the video
            // path.
            if (mimeType == null || !mimeType.startsWith("image/")) {
                retrieveVideoAttachmentResourceFromIntentData(uri, listener);
            } else {
                retrieveImageAttachmentResourceFromIntentData(uri, listener);
            }
        }
    }

    /**
     * Failures before the executor task starts report null on the calling thread. Failures inside
     * the task report null through the main-looper handler, after recording the exception and
     * showing a toast.
     */
    private static void retrieveImageAttachmentResourceFromIntentData(Uri uri, @NonNull IntentToAttachmentResourceListener listener) {
        try {
            final String column = "_data";
            final String[] projection = {column};

            final Uri mediaUri;
            // A null cursor or an empty result throws here and lands in the outer catch.
            try (Cursor cursor = Application.get().getContentResolver().query(uri, projection, null, null, null)) {
                cursor.moveToFirst();
                mediaUri = Uri.parse(cursor.getString(cursor.getColumnIndex(projection[0])));
            }

            Application.get().getExecutorService().execute(() -> {
                Handler handler = new Handler(Looper.getMainLooper());

                try {
                    File originalFile = new File(mediaUri.getPath());
                    // Canonical paths inside this app's own data or external area are refused,
                    // since the source file is deleted after the copy.
                    if (isInAppStorage(originalFile)) {
                        throw new IOException("Unsupported media location");
                    }
                    // If the private folder is unavailable, newLocation is null and the copy line
                    // throws into the catch.
                    Uri newLocation = createSaveableLocationForUri(mediaUri, true);

                    FileUtil.copyFile(originalFile, new File(newLocation.getPath()));

                    // The media row is removed only after the file deletion succeeds, matched by
                    // its _data path.
                    if (originalFile.delete()) {
                        Application.get().getContentResolver().delete(uri, "_data=?", new String[]{mediaUri.getPath()});
                    }

                    handler.post(() -> listener.onAttachmentResourceReady(new AttachmentResource(newLocation)));
                } catch (Exception e) {
                    handler.post(() -> {
                        FirebaseCrashlytics.getInstance().recordException(e);
                        Toast.makeText(Application.get(), R.string.error_something_went_wrong_try_again_later, Toast.LENGTH_LONG).show();
                        listener.onAttachmentResourceReady(null);
                    });
                }
            });
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            Toast.makeText(Application.get(), R.string.error_something_went_wrong_try_again_later, Toast.LENGTH_LONG).show();
            listener.onAttachmentResourceReady(null);
        }
    }

    /**
     * Same flow as the image path, plus the duration column, read before the move so it can be
     * attached to the new resource.
     */
    private static void retrieveVideoAttachmentResourceFromIntentData(Uri uri, @NonNull IntentToAttachmentResourceListener listener) {
        try {
            final String[] projection = {MediaStore.Video.Media.DATA, MediaStore.Video.Media.DURATION};

            final Uri mediaUri;
            final long duration;
            try (Cursor cursor = Application.get().getContentResolver().query(uri, projection, null, null, null)) {
                cursor.moveToFirst();
                mediaUri = Uri.parse(cursor.getString(cursor.getColumnIndex(projection[0])));
                duration = cursor.getLong(cursor.getColumnIndex(projection[1]));
            }

            Application.get().getExecutorService().execute(() -> {
                Handler handler = new Handler(Looper.getMainLooper());

                try {
                    File originalFile = new File(mediaUri.getPath());
                    if (isInAppStorage(originalFile)) {
                        throw new IOException("Unsupported media location");
                    }
                    LogWriter.writeLog("FILE_TEST", "Here is file size: "+originalFile.length());
                    // Files over 100 MiB (104,857,600 bytes) get a processing toast on the main
                    // thread before the copy starts.
                    if(originalFile.length() > 100 * 1024 * 1024){
                        handler.post(() -> Toast.makeText(Application.get(), R.string.processing_media_ellipses, Toast.LENGTH_LONG).show());
                    }
                    Uri newLocation = createSaveableLocationForUri(mediaUri, true);

                    FileUtil.copyFile(originalFile, new File(newLocation.getPath()));

                    if (originalFile.delete()) {
                        Application.get().getContentResolver().delete(uri, "_data=?", new String[]{mediaUri.getPath()});
                    }

                    AttachmentResource resource = new AttachmentResource(newLocation);

                    // Non-image picks such as audio also come through here, so duration is added
                    // only when the new resource is classified as video.
                    if (resource.isVideo()) {
                        resource.addDurationMetadata(duration);
                    }

                    handler.post(() -> listener.onAttachmentResourceReady(resource));
                } catch (Exception e) {
                    handler.post(() -> {
                        FirebaseCrashlytics.getInstance().recordException(e);
                        Toast.makeText(Application.get(), R.string.error_something_went_wrong_try_again_later, Toast.LENGTH_LONG).show();
                        listener.onAttachmentResourceReady(null);
                    });
                }
            });
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            Toast.makeText(Application.get(), R.string.error_something_went_wrong_try_again_later, Toast.LENGTH_LONG).show();
            listener.onAttachmentResourceReady(null);
        }
    }

    private static boolean isInAppStorage(File file) throws IOException {
        // Canonical paths resolve links and .. segments before the comparison. The external check
        // uses the parent of the files folder, so the whole app-specific external folder counts.
        String path = file.getCanonicalPath();
        File externalDir = Application.get().getExternalFilesDir(null);
        return isWithin(path, new File(Application.get().getApplicationInfo().dataDir))
                || (externalDir != null && isWithin(path, externalDir.getParentFile()));
    }

    private static boolean isWithin(String path, @Nullable File dir) throws IOException {
        if (dir == null) {
            return false;
        }
        String base = dir.getCanonicalPath();
        // Requiring a separator after the base keeps a sibling such as /data/app2 from matching
        // /data/app.
        return path.equals(base) || path.startsWith(base + File.separator);
    }

    public static boolean isExternalUri(Uri uri) {
        // Any other scheme, such as http, counts as external, and so does a null scheme.
        return !"content".equalsIgnoreCase(uri.getScheme()) && !"file".equalsIgnoreCase(uri.getScheme());
    }

    public static String getExtension(Uri uri) {
        // Content URIs take the extension from the resolver's MIME type; other URIs take it from
        // the path string.
        if ("content".equalsIgnoreCase(uri.getScheme())) {
            return MimeTypeMap.getSingleton().getExtensionFromMimeType(Application.get().getContentResolver().getType(uri));
        } else {
            return getFileExtensionFromUrl(uri.getPath());
        }
    }

    private static String getFileExtensionFromUrl(@Nullable String url) {
        // Spaces are removed before the lookup, and a null input gives an empty string.
        return url != null ? MimeTypeMap.getFileExtensionFromUrl(url.replace(" ", "")) : "";
    }

    @Nullable
    public static String getMimeType(Uri uri) {
        String extension = getFileExtensionFromUrl(uri.toString());
        if (extension != null) extension = extension.toLowerCase(Locale.US);

        // The extension lookup runs first and the resolver's type is the fallback, so a content
        // URI with no extension is typed by its provider.
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);

        if (mimeType == null) {
            mimeType = Application.get().getContentResolver().getType(uri);
        }

        return mimeType;
    }

    public static void launchMediaIntentIfPermissable(BaseActivity activity, @Nullable Fragment fragment, int requestCode) {
        // The intent is launched from the permission callback; the callback's result value is not
        // checked.
        activity.checkForPermission(new PermissionHelper.PermissionRequestObject(
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                null,
                result -> launchMediaIntent(activity, fragment, requestCode)));
    }

    private static void launchMediaIntent(BaseActivity activity, @Nullable Fragment fragment, int requestCode) {
        // Unknown request codes and devices without a camera leave intent null, so nothing is
        // launched.
        Intent intent = null;

        switch (requestCode) {
            case Constants.REQ_CODE_SNAP_PICTURE: // take photo for attachment
                if (doesDeviceHaveCamera(activity)) {
                    // This also stores the URI in the preferences, where the retrieval reads it
                    // when the camera returns no data.
                    Uri outputUri = createExtraOutputUri();

                    intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE).
                            putExtra(MediaStore.EXTRA_OUTPUT, outputUri);

                    // Every activity that can handle the capture is granted read and write access
                    // to the FileProvider URI so it can write the photo.
                    for (ResolveInfo resolveInfo : activity.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY)) {
                        String packageName = resolveInfo.activityInfo.packageName;
                        activity.grantUriPermission(packageName, outputUri,
                                Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    }
                }
                break;
            case Constants.REQ_CODE_RECORD_VIDEO: // take video for attachment
                if (doesDeviceHaveCamera(activity)) {
                    // Video capture sets no EXTRA_OUTPUT, so its result arrives as intent data and
                    // takes the video retrieval path.
                    intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
                }
                break;
            case Constants.REQ_CODE_CHOOSE_PICTURE: // pick an image from the file browser
                intent = new Intent(Intent.ACTION_GET_CONTENT)
                        .addCategory(Intent.CATEGORY_OPENABLE)
                        .setType("image/*");
                break;
            case Constants.REQ_CODE_GALLERY_CHOOSE: // pick an image or video from the file browser
                intent = new Intent(Intent.ACTION_GET_CONTENT)
                        .setType("*/*")
                        .addCategory(Intent.CATEGORY_OPENABLE);
                intent.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"image/*", "video/*"});
                break;
        }

        if (intent != null) {
            // With a fragment, the result is delivered to the fragment's onActivityResult rather
            // than the activity's.
            if (fragment == null) {
                activity.startActivityForResult(intent, requestCode);
            } else {
                fragment.startActivityForResult(intent, requestCode);
            }
        }
    }

    private static boolean doesDeviceHaveCamera(Context context) {
        // Shows a toast as a side effect when the device has no camera.
        if (!context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
            Toast.makeText(context, R.string.error_your_device_does_not_support_this_feature, Toast.LENGTH_LONG).show();
            return false;
        } else {
            return true;
        }
    }

    private static Uri createExtraOutputUri() {
        File mediaStorageDir = getDefaultInternalMediaDirectory(1);

        // No preference is written when storage is unavailable, so an earlier stored URI stays in
        // place.
        if (mediaStorageDir == null) {
            return null;
        }

        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US);
        String timeDate = sdf.format(new Date().getTime());

        // The file is not created here. The FileProvider authority lets the camera app write to
        // the path, and the URI is saved under last_extra_output_uri for retrieval.
        Uri mediaUri = FileProvider.getUriForFile(Application.get(), "com.jalmetor.mask.fileprovider", new File(mediaStorageDir.getPath() + File.separator + "IMG_" + timeDate + ".jpg"));
        Application.get().getPreferences().edit().putString("last_extra_output_uri", mediaUri.toString()).apply();

        return mediaUri;
    }

    public interface IntentToAttachmentResourceListener {
        /**
         * Receives the new resource, or null when retrieval failed.
         */
        void onAttachmentResourceReady(AttachmentResource result);
    }

    public interface IntentToMediaUriListener {
        void onMediaUriReady(Uri uri);
    }
}
