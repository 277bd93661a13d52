/*
 * Backs a media grid with a cursor of images and videos, putting two fixed action tiles at grid
 * positions 0 and 1 ahead of at most 22 cursor rows. Selected media are tracked in a map from URI
 * to 1-based selection order, and bindView shows that number as a badge on the tile. Removals
 * shift later numbers down so the order stays gap-free. Grid positions become cursor positions by
 * subtracting 2, and getView, getUri, getMediaType and getMediaDuration all apply that offset.
 */
package com.jalmetor.mask.message;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalmetor.library.utils.Util;
import com.jalmetor.mask.R;
import com.jalmetor.mask.glide.GlideApp;
import com.jalmetor.mask.helper.TimeHelper;
import com.jalmetor.mask.objects.AttachmentResource;
import com.jalmetor.mask.util.media.MediaUtil;

import java.util.HashMap;
import java.util.Map;

public class MediaSelectorAdapter extends CursorAdapter {

    /**
     * Caps how many cursor rows getCount exposes, however many rows the query returns.
     */
    private static final int DEFAULT_LIMIT = 22;

    private Context mContext;
    /**
     * Width and height in pixels of every square tile, fixed at construction.
     */
    private final int mTileDimension;

    /**
     * Selected URI to its 1-based place in the selection order; performRemoval keeps the numbers
     * contiguous.
     */
    private Map<Uri, Integer> mSelectedMedia;

    MediaSelectorAdapter(Context context, Cursor cursor, int flags) {
        super(context, cursor, flags);

        mContext = context;
        mSelectedMedia = new HashMap<>();

        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        int screenWidth               = displayMetrics.widthPixels;

        // Example: a 1080 px wide screen at density 3 loses 72 px for 24dp, leaving 1008 px and
        // tiles of 336 px.
        screenWidth        = screenWidth - (int)Util.dpToPixel(mContext, 24);
        mTileDimension = screenWidth / 3;
    }

    /**
     * Toggles the URI: a selected one is removed and later numbers shift down, otherwise it gets
     * number startingSize + 1, so startingSize should be the count already selected. Returns true
     * only when added, and always notifies so badges redraw.
     */
    boolean updateSelectedMedia(Uri uri, int startingSize) {
        boolean added;
        if (mSelectedMedia.containsKey(uri)) {
            added = false;
            performRemoval(uri);
        } else {
            added = true;
            mSelectedMedia.put(uri, startingSize + 1);
        }

        notifyDataSetChanged();
        return added;
    }

    /**
     * Notifies the grid once, and only if at least one URI was actually present.
     */
    void removeSelectedMedia(Uri... uris) {
        boolean removed = false;

        for (Uri uri : uris) {
            removed |= performRemoval(uri);
        }

        if (removed) {
            notifyDataSetChanged();
        }
    }

    /**
     * Returns true if the mediaSelectorAdapter actually contained the item, otherwise false
     */
    boolean performRemoval(Uri uri) {
        // Every entry numbered above the removed one moves down by one; e.g. A=1, B=2, C=3 minus B
        // leaves A=1, C=2. The put only replaces values of existing keys, so the map is not
        // structurally changed during iteration.
        Integer position = mSelectedMedia.remove(uri);

        if (position != null) {
            for (Map.Entry<Uri, Integer> entry : mSelectedMedia.entrySet()) {
                if (entry.getValue() > position) {
                    mSelectedMedia.put(entry.getKey(), entry.getValue() - 1);
                }
            }
            return true;
        } else {
            return false;
        }
    }

    /**
     * No renumbering is needed because nothing remains.
     */
    void removeAllSelectedMedia() {
        mSelectedMedia.clear();
        notifyDataSetChanged();
    }

    boolean isSelected(Uri uri) {
        return mSelectedMedia.containsKey(uri);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Positions 0 and 1 are the new-photo and choose-photo tiles and have no cursor row.
        if (position < 2) {
            if (convertView == null) {
                convertView = this.newView(mContext, getCursor(), parent);
                convertView.setTag(new ViewHolder(
                        convertView.findViewById(R.id.image),
                        convertView.findViewById(R.id.overlay),
                        convertView.findViewById(R.id.icn_video),
                        convertView.findViewById(R.id.duration),
                        convertView.findViewById(R.id.count),
                        convertView.findViewById(R.id.bttn_overlay),
                        convertView.findViewById(R.id.new_photo),
                        convertView.findViewById(R.id.choose_photo)));
            }

            // A recycled view may have shown media before, so every media element is hidden
            // explicitly.
            ViewHolder tag = (ViewHolder) convertView.getTag();
            tag.image.setVisibility(View.GONE);
            tag.imageOverlay.setVisibility(View.GONE);
            tag.videoIcon.setVisibility(View.GONE);
            tag.videoDuration.setVisibility(View.GONE);
            tag.count.setVisibility(View.GONE);
            tag.buttonOverlay.setVisibility(View.GONE);

            tag.newPhoto.setVisibility(position == 0 ? View.VISIBLE : View.GONE);
            tag.choosePhoto.setVisibility(position == 1 ? View.VISIBLE : View.GONE);

            return convertView;
        } else {
            // Cursor row 0 sits at grid position 2; CursorAdapter moves the cursor there and calls
            // newView or bindView.
            return super.getView(position-2, convertView, parent);
        }
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        View v = View.inflate(context, R.layout.content_media_grid_item, null);
        // Grid children need AbsListView layout params to keep the square tile size.
        v.setLayoutParams(new AbsListView.LayoutParams(mTileDimension, mTileDimension));

        v.setTag(new ViewHolder(
            v.findViewById(R.id.image),
            v.findViewById(R.id.overlay),
            v.findViewById(R.id.icn_video),
            v.findViewById(R.id.duration),
            v.findViewById(R.id.count),
            v.findViewById(R.id.bttn_overlay),
            v.findViewById(R.id.new_photo),
            v.findViewById(R.id.choose_photo))
        );

        return v;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        int mediaType   = cursor.getInt(cursor.getColumnIndex(MediaStore.Files.FileColumns.MEDIA_TYPE));
        boolean isVideo = mediaType == MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO;
        Uri thumbUri    = getUri(cursor);

        ViewHolder holder = (ViewHolder) view.getTag();

        // Type code 2 for video and 1 otherwise, the same mapping selectMedia uses when building
        // the attachment.
        GlideApp.with(context).load(new AttachmentResource(thumbUri, isVideo ? 2 : 1))
                .override(mTileDimension, mTileDimension)
                .centerCrop()
                .into(holder.image);
        holder.image.setVisibility(View.VISIBLE);

        if (isVideo) {
            long videoDurationMillis = cursor.getLong(cursor.getColumnIndex(MediaStore.Files.FileColumns.DURATION));
            holder.videoDuration.setText(TimeHelper.formattedMediaDurationString(videoDurationMillis));
            // The duration label is hidden when the stored duration is zero or negative.
            holder.videoDuration.setVisibility(videoDurationMillis > 0 ? View.VISIBLE : View.GONE);
        } else {
            holder.videoDuration.setVisibility(View.GONE);
        }

        // Null when the tile is unselected; otherwise the selection number for the badge.
        Integer count = mSelectedMedia.get(thumbUri);

        holder.imageOverlay.setVisibility(count != null ? View.VISIBLE : View.GONE);
        holder.videoIcon.setVisibility(isVideo ? View.VISIBLE : View.GONE);
        holder.count.setText(count != null ? String.valueOf(count) : "");
        holder.count.setVisibility(count != null ? View.VISIBLE : View.GONE);

        holder.buttonOverlay.setVisibility(View.VISIBLE);

        // This view may earlier have served as position 0 or 1, so the action-tile elements are
        // hidden.
        holder.newPhoto.setVisibility(View.GONE);
        holder.choosePhoto.setVisibility(View.GONE);
    }

    /**
     * Takes a grid position; getItem moves the shared cursor to the matching row before it is
     * read.
     */
    public Uri getUri(int position) {
        return getUri((Cursor)getItem(getActualCursorPosition(position)));
    }

    private Uri getUri(Cursor cursor) {
        // The resolved URI is the key of mSelectedMedia, so selection lookups must use URIs
        // produced here.
        String  pathOrUri  = cursor.getString(cursor.getColumnIndex(MediaStore.Files.FileColumns.DATA));

        return MediaUtil.getMediaPathFromContentResolver(mContext, Uri.parse(pathOrUri), true);
    }

    public int getMediaType(int position) {
        Cursor cursor = (Cursor)getItem(getActualCursorPosition(position));
        return cursor.getInt(cursor.getColumnIndex(MediaStore.Files.FileColumns.MEDIA_TYPE));
    }

    public long getMediaDuration(int position) {
        Cursor cursor = (Cursor)getItem(getActualCursorPosition(position));
        return cursor.getInt(cursor.getColumnIndex(MediaStore.Files.FileColumns.DURATION));
    }

    @Override
    public int getCount() {
        // Example: 100 rows give 22 + 2 = 24 items; a null or empty cursor gives 2, so the action
        // tiles appear before loading finishes.
        return Math.min(super.getCount(), DEFAULT_LIMIT) + 2;
    }

    /**
     * Inverse of the +2 in getCount; meaningful only for positions of 2 or more.
     */
    int getActualCursorPosition(int position) {
        return position - 2;
    }

    /**
     * Caches the tile's child views in the view tag so binding avoids repeated lookups.
     */
    private class ViewHolder {
        ImageView image;
        View      imageOverlay;
        View      videoIcon;
        TextView  videoDuration;
        TextView  count;
        View      buttonOverlay;
        View      newPhoto;
        View      choosePhoto;

        ViewHolder(ImageView image, View imageOverlay, View videoIcon, TextView videoDuration, TextView count, View buttonOverlay, View newPhoto, View choosePhoto) {
            this.image         = image;
            this.imageOverlay  = imageOverlay;
            this.videoIcon     = videoIcon;
            this.videoDuration = videoDuration;
            this.count         = count;
            this.buttonOverlay = buttonOverlay;
            this.newPhoto      = newPhoto;
            this.choosePhoto   = choosePhoto;
        }
    }
}
