package com.jalmetor.library.utils;

import android.content.ContentResolver;
import android.net.Uri;
import android.webkit.MimeTypeMap;

import com.jalmetor.library.Application;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileUtil {

    public static void copyFile(File source, File destination) throws IOException {
        try (InputStream in = new FileInputStream(source)) {
            copy(in, destination);
        }
    }

    /**
     * The descriptor stays open; its owner closes it.
     */
    public static void copyFile(FileDescriptor source, File destination) throws IOException {
        copy(new FileInputStream(source), destination);
    }

    /**
     * A content:// Uri is copied into the app's private files and the copy's file Uri returned. A
     * bare path (as the media store's data column holds) becomes a file Uri. Any other Uri, or one
     * that cannot be copied, is returned as it is.
     */
    public static Uri createFileUriIfNeeded(Uri uri) {
        if (uri != null && uri.getScheme() == null && uri.getPath() != null && uri.getPath().startsWith("/")) {
            return Uri.fromFile(new File(uri.getPath()));
        }
        if (uri == null || !ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
            return uri;
        }
        ContentResolver resolver = Application.get().getContentResolver();
        String extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(resolver.getType(uri));
        File directory = new File(Application.get().getFilesDir(), "attachments");
        File file = new File(directory, System.currentTimeMillis() + "_" + Math.abs(uri.hashCode())
                + (extension == null ? "" : "." + extension));
        try (InputStream in = resolver.openInputStream(uri)) {
            if (in == null || (!directory.isDirectory() && !directory.mkdirs())) {
                return uri;
            }
            copy(in, file);
            return Uri.fromFile(file);
        } catch (Exception e) {
            file.delete();
            return uri;
        }
    }

    /**
     * Reads the whole stream as UTF-8 and closes it.
     */
    public static String readTextFile(InputStream inputStream) throws IOException {
        try (InputStream in = inputStream) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int read; (read = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, read);
            }
            return out.toString("UTF-8");
        }
    }

    private static void copy(InputStream in, File destination) throws IOException {
        try (OutputStream out = new FileOutputStream(destination)) {
            byte[] buffer = new byte[8192];
            for (int read; (read = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, read);
            }
        }
    }
}
