/*
 * Loads and tints drawables, and starts or stops animated GIFs shown in an ImageView. The GIF
 * helper looks either at the view's own drawable or at the top layer of a LayerDrawable, then
 * shows a progress view to match. Both methods are static and share no state.
 */
package com.jalmetor.mask.util.media;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.view.View;
import android.widget.ImageView;

import androidx.annotation.DrawableRes;
import androidx.annotation.Nullable;
import androidx.core.graphics.drawable.DrawableCompat;

import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.jalmetor.library.utils.Util;

public class DrawableUtil {

    /**
     * Width and height are dp values converted with Util.dpToPx, and bounds are set only when both
     * are positive, so 0 for either keeps the drawable's own bounds. A null color skips tinting.
     */
    public static Drawable createTintedDrawable(Context context, @DrawableRes int drawableId, @Nullable Integer color, int width, int height) {
        Drawable drawable = context.getResources().getDrawable(drawableId, context.getTheme());
        if (width > 0 && height > 0) {
            drawable.setBounds(0, 0, (int) Util.dpToPx(width), (int) Util.dpToPx(height));
        }
        if (color != null) {
            // SRC_IN keeps the drawable's alpha shape and fills it with the color, so a black icon
            // tinted red comes out as a red icon.
            drawable = DrawableCompat.wrap(drawable);
            DrawableCompat.setTint(drawable, color);
            DrawableCompat.setTintMode(drawable, PorterDuff.Mode.SRC_IN);
        }
        return drawable;
    }

    public static void updateGifDrawableRunStateIfPossible(ImageView imageView, View progressView, boolean visible) {
        GifDrawable drawable = null;

        if (imageView.getDrawable() instanceof GifDrawable) {
            drawable = (GifDrawable) imageView.getDrawable();
            if (visible) {
                if (!drawable.isVisible()) {
                    // The drawable is marked visible before start, and the false argument asks for
                    // no restart.
                    drawable.setVisible(true, false);
                }
                drawable.start();
            } else {
                drawable.stop();
            }
        } else if (imageView.getDrawable() instanceof LayerDrawable) {
            LayerDrawable drawableLayers = (LayerDrawable) imageView.getDrawable();
            // Only the last, topmost layer is checked; a GIF in a lower layer is left alone.
            Drawable topLayer = drawableLayers.getDrawable(drawableLayers.getNumberOfLayers() - 1);
            if (topLayer instanceof GifDrawable) {
                drawable = (GifDrawable) topLayer;
                if (visible) {
                    if (!drawable.isVisible()) {
                        drawable.setVisible(true, false);
                    }
                    drawable.start();
                } else {
                    drawable.stop();
                }
            }
        }
        // The progress view shows only when a GIF was found and is not running after the calls
        // above, such as after stop(). When no GIF was found, drawable stays null and the view is
        // hidden.
        progressView.setVisibility(drawable != null && !drawable.isRunning() ? View.VISIBLE : View.GONE);
    }
}
