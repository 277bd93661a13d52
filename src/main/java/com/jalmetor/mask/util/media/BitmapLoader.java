/*
 * Decodes images from a raw resource id, a file path held in a Uri, or a content Uri into
 * screen-sized bitmaps, and crops bitmaps into circles or rounded squares.
 * getSampledBitmapFromAsset first reads only the bounds. calculateInSampleSize then picks a
 * power-of-two sample, which calculateClampedSampleSize caps by a memory limit. The source is
 * opened again for the decode. For both Uri types the EXIF orientation is then applied through
 * getRectifyingMatrixForExifOrientation. The limits are static values read from the display when
 * the class loads.
 */
package com.jalmetor.mask.util.media;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.net.Uri;

import androidx.exifinterface.media.ExifInterface;

import com.jalmetor.library.utils.NumberUtil;
import com.jalmetor.mask.Application;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class BitmapLoader {

    /**
     * Selects how getStreamFromType reads the source: TYPE_RESOURCE expects an Integer resource
     * id, TYPE_URL a Uri whose path is a file, and TYPE_URI a Uri opened through the content
     * resolver.
     */
    public final static int TYPE_RESOURCE = 0;
    public final static int TYPE_URL = 1;
    public final static int TYPE_URI = 2;

    /**
     * Both limits come from the display width, so the default bound is a square of screen width;
     * MAX_BITMAP_SIZE is its byte count at 4 bytes per pixel, e.g. width 1080 gives 1080 × 1080 ×
     * 4 = 4,665,600.
     */
    public final static int MAX_IMAGE_WIDTH = Application.get().getResources().getDisplayMetrics().widthPixels;
    public final static int MAX_IMAGE_HEIGHT = Application.get().getResources().getDisplayMetrics().widthPixels;
    public final static int MAX_BITMAP_SIZE = MAX_IMAGE_WIDTH * MAX_IMAGE_HEIGHT * 4;

    public static Bitmap getBitmapFromAsset(Object strName, int type, int[] maxSize) {
        return getSampledBitmapFromAsset(strName, strName.toString(), type, maxSize);
    }


    // 按类型读取图片资源，按目标尺寸采样解码，并按EXIF方向校正
    public static Bitmap getSampledBitmapFromAsset(Object strName, String cacheKey, int type, int[] maxSize) {
        InputStream istr = null;
        Bitmap bitmap = null;
        BitmapFactory.Options options;
        try {
            // A source of the wrong class for its type throws ClassCastException; this and any
            // other exception end in the catch below, which returns null.
            istr = getStreamFromType(strName, type);
            options = new BitmapFactory.Options();
            InputStream is = new BufferedInputStream(istr);
            // This pass only fills outWidth and outHeight; the stream is closed afterwards because
            // it has been read through.
            getBitmapDimensions(is,options);
            istr.close();

            if (maxSize == null) {
                maxSize = new int[]{MAX_IMAGE_WIDTH, MAX_IMAGE_HEIGHT};
            }
            options.inDither = false; //Disable Dithering mode
            options.inSampleSize = calculateInSampleSize(options, maxSize[0], maxSize[1]);
            options.inPurgeable = true;
            options.inInputShareable = true;
            // Must be cleared after the bounds pass, or decodeStream would again return no pixels.
            options.inJustDecodeBounds = false;
            // A fresh stream is needed because the first one was consumed and closed.
            istr = getStreamFromType(strName, type);
            bitmap = BitmapFactory.decodeStream(istr, null, options);
            if (bitmap != null && (type == TYPE_URL || type == TYPE_URI)) {
                // EXIF is read from the Uri, so only URL and URI types are rotated.
                ExifInterface exif;
                // A content stream can't be rewound, so EXIF gets a third stream of its own, which
                // is closed even if parsing fails.
                if (type == TYPE_URI) {
                    InputStream exifStream = getStreamFromType(strName, type);
                    try {
                        exif = new ExifInterface(exifStream);
                    } finally {
                        exifStream.close();
                    }
                } else {
                    exif = new ExifInterface(((Uri) strName).getPath());
                }
                int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
                // In EXIF, ORIENTATION_NORMAL is 1 and values 2 to 8 describe a flip or rotation;
                // 0 means undefined and is skipped.
                if (orientation > ExifInterface.ORIENTATION_NORMAL) {
                    Matrix rectifyingMatrix = getRectifyingMatrixForExifOrientation(orientation);
                    Bitmap rectifiedBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), rectifyingMatrix, true);
                    // createBitmap may hand back the source itself, which must not be recycled then
                    if (rectifiedBitmap != bitmap) {
                        bitmap.recycle();
                        bitmap = rectifiedBitmap;
                    }
                }
            }
            istr.close();
        } catch (Exception e) {
            e.printStackTrace();
            // Any failure yields null, and a bitmap decoded before the failure is not returned.
            return null;
        } finally {
            if (istr != null) {
                try {
                    istr.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return bitmap;
    }

    private static InputStream getStreamFromType(Object strName, int type) throws IOException {
        InputStream istr = null;
        switch (type) {
            case TYPE_RESOURCE:
                istr = Application.get().getResources().openRawResource((Integer) strName);
                break;
            case TYPE_URL:
                istr = new FileInputStream(new File(((Uri) strName).getPath()));
                break;
            case TYPE_URI:
                istr = Application.get().getContentResolver().openInputStream((Uri) strName);
                break;
        }
        return istr;
    }

    public static void getBitmapDimensions(InputStream sourceStream, BitmapFactory.Options dest) {
        // With inJustDecodeBounds set, decodeStream allocates no pixels and only fills the bounds
        // fields of dest; the caller must clear the flag before a real decode.
        dest.inJustDecodeBounds = true;
        BitmapFactory.decodeStream(sourceStream, null, dest);
    }

    public static int calculateInSampleSize(BitmapFactory.Options options,
                                               int requestedWidth,
                                               int requestedHeight) {
        int inSampleSize = 1;
        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;

        // The sample starts as the smaller of the two rounded ratios and is at least 1: for 4000 ×
        // 3000 into 1080 × 1080, round(3000/1080) = 3 and round(4000/1080) = 4, giving 3.
        if (height > requestedHeight || width > requestedWidth) {
            inSampleSize = Math.max(
                    Math.min(Math.round((float) height / (float) requestedHeight),
                            Math.round((float) width / (float) requestedWidth)),
                    1
            );
        }

        /* BitmapFactory only supports power-of-2 values for sampling, so round to the nearest. */
        int lowBound = NumberUtil.log2(Integer.highestOneBit(inSampleSize)),
                pastValue = (int) Math.pow(2d, lowBound),
                sample = (int) (Math.abs(inSampleSize - pastValue)
                        < Math.abs(inSampleSize - (int) Math.pow(2d, lowBound + 1))
                        ? pastValue :
                        Math.pow(2d, lowBound + 1));

        return calculateClampedSampleSize(sample, width, height);
    }


    // 创建圆形图像
    public static Bitmap createCircularClip(Bitmap bitmap) {
        // Null input returns null; the source bitmap is not recycled here and stays with the
        // caller.
        if (bitmap == null) return null;
        int bitmapWidth = bitmap.getWidth();
        int bitmapHeight = bitmap.getHeight();
        // The output is a square on the shorter side and the shader shift centres the source on
        // it: 400 × 300 gives a 300 square with translateX = 150 − 200 = −50 and translateY = 0.
        int circleWidth = Math.min(bitmapWidth, bitmapHeight);
        int circleHeight = Math.min(bitmapWidth, bitmapHeight);
        int translateX = circleWidth / 2 - bitmapWidth / 2;
        int translateY = circleHeight / 2 - bitmapHeight / 2;
        Bitmap clippedImage = Bitmap.createBitmap(circleWidth, circleHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(clippedImage);
        Paint paint = new Paint();
        BitmapShader shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        paint.setShader(shader);
        paint.setAntiAlias(true);
        //Position the shader image to draw on top of the clipping path
        Matrix matrix = new Matrix();
        paint.getShader().getLocalMatrix(matrix);
        matrix.postTranslate(translateX, translateY);
        paint.getShader().setLocalMatrix(matrix);
        /** Draw the shape**/

        float centerX = circleWidth / 2;
        float centerY = circleWidth / 2;
        canvas.drawCircle(centerX, centerY, circleWidth / 2, paint);
        return clippedImage;
    }

    // 创建圆角图像
    public static Bitmap createRoundedRectClip(Bitmap bitmap) {
        if (bitmap == null) return null;
        int bitmapWidth = bitmap.getWidth();
        int bitmapHeight = bitmap.getHeight();
        // Same centred square crop as createCircularClip, with corners rounded at a quarter of the
        // side, e.g. 75 for a 300 square.
        int rectWidth = Math.min(bitmapWidth, bitmapHeight);
        int rectHeight = Math.min(bitmapWidth, bitmapHeight);
        Bitmap clippedImage = Bitmap.createBitmap(rectWidth, rectHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(clippedImage);
        Paint paint = new Paint();
        BitmapShader shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        paint.setShader(shader);
        paint.setAntiAlias(true);
        int rectf = (rectWidth / 2);
        int translateX = rectf - bitmapWidth / 2;
        int translateY = rectf - bitmapHeight / 2;
        //Position the shader image to draw on top of the clipping path
        Matrix matrix = new Matrix();
        paint.getShader().getLocalMatrix(matrix);
        matrix.postTranslate(translateX, translateY);
        paint.getShader().setLocalMatrix(matrix);
        /** Draw the shape**/
        float rx = rectWidth / 4f;
        float ry = rectWidth / 4f;
        RectF rectF = new RectF(rectf - rectf, rectf - rectf, rectf + rectf, rectf + rectf);
        canvas.drawRoundRect(rectF, rx, ry, paint);
        return clippedImage;
    }

    private static int calculateClampedSampleSize(int maximumSampleSize,
                                                  int sourceWidth,
                                                  int sourceHeight) {
        // longestSide holds the estimated decoded size in bytes after sampling: width × height × 4
        // / sample².
        int longestSide = (sourceWidth * sourceHeight * 4) / (maximumSampleSize * maximumSampleSize);

        if (longestSide > BitmapLoader.MAX_BITMAP_SIZE) {
            // Above MAX_BITMAP_SIZE the sample becomes the rounded-up root of the full-size byte
            // ratio, then the nearer power of two: 8000 × 6000 at sample 2 with a 4,665,600 cap is
            // 48,000,000 bytes, sqrt(192,000,000 / 4,665,600) ≈ 6.41, ceiling 7, nearer power 8.
            double fractionalDownsamplingFactor = Math.ceil(Math.sqrt((double) (sourceWidth * sourceHeight * 4) /
                    MAX_BITMAP_SIZE));
            int lowBound = NumberUtil.log2(Integer.highestOneBit((int) fractionalDownsamplingFactor)),
                    pastValue = (int) Math.pow(2d, lowBound),
                    sample = (int) (Math.abs(fractionalDownsamplingFactor - pastValue)
                            < Math.abs(fractionalDownsamplingFactor - (int) Math.pow(2d, lowBound + 1))
                            ? pastValue :
                            Math.pow(2d, lowBound + 1));

            maximumSampleSize = sample;
        }
        return maximumSampleSize;
    }

    // 读取EXIF中包含的旋转信息，并生成相应的校正矩阵
    private static Matrix getRectifyingMatrixForExifOrientation(int exifOrientation) {
        // Flips use a negative scale and rotations turn by the given degrees; orientations not
        // listed, such as transpose and transverse, keep the identity matrix.
        Matrix matrix = new Matrix();
        switch (exifOrientation) {
            case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
                matrix.setScale(-1f, 1f);
                break;
            case ExifInterface.ORIENTATION_ROTATE_90:
                matrix.postRotate(90f);
                break;
            case ExifInterface.ORIENTATION_FLIP_VERTICAL:
                matrix.setScale(1f, -1f);
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                matrix.postRotate(180f);
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                matrix.postRotate(270f);
                break;
        }
        return matrix;
    }
}
