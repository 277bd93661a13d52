/*
 * Shows contacts from a cursor as square grid tiles, each a third of the screen width wide.
 * newView inflates a tile, sizes it and caches its child views in a ViewRetainer stored as a view
 * tag. bindView reads that tag and fills the tile from the current row, using the row's
 * relationship flags and the previous row's initial to decide whether to show a letter header or
 * the pending overlay. swapCursor and the constructor cache the "global_id" column index, which
 * getItemId uses to report each row's id. dump releases the cursor through changeCursor(null).
 */
package com.jalmetor.mask.contacts;

import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cursoradapter.widget.CursorAdapter;

import com.jalmetor.library.interfaces.Dumpable;
import com.jalmetor.mask.Constants;
import com.jalmetor.mask.R;
import com.jalmetor.mask.database.DatabaseManager;
import com.jalmetor.mask.database.objects.Contact;
import com.jalmetor.mask.glide.GlideApp;
import com.jalmetor.mask.glide.GlideRequest;

import java.util.Locale;

public class ContactsGridAdapter extends CursorAdapter implements Dumpable {

    /**
     * Layout resource inflated for every tile in newView.
     */
    int mViewId = 0;
    /**
     * Side length of each square tile in pixels, fixed at construction; for a 1080 px wide screen
     * it is 360.
     */
    final int TILE_DIMENSION;
    DatabaseManager mDbManager;
    /**
     * Index of the "global_id" column, or -1 while the adapter has no valid cursor.
     */
    int mRowGlobalIDColumn;

    /** Instantiates an adapter using the given contacts cursor and UI parameters.
     * @param context The context associated with the items that the adapter presents.
     * @param viewId Resource ID of the view to be used as list item.
     * @param contactsCursor Cursor containing the rows of data to be presented.
     * @param lc Flags passed on to the CursorAdapter.
     * */
    public ContactsGridAdapter(Context context, int viewId, Cursor contactsCursor, int lc)
    {
        super(context, contactsCursor, lc);

		//Tile dimension is a third of the screen width
        TILE_DIMENSION = context.getResources().getDisplayMetrics().widthPixels / 3;
        mViewId = viewId;

        mDbManager = DatabaseManager.getInstance();

        // mDataValid is set by the CursorAdapter constructor only when a cursor was given, so a
        // null cursor leaves the index at -1 instead of throwing.
        mRowGlobalIDColumn = mDataValid ? contactsCursor.getColumnIndexOrThrow("global_id") : -1;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        // The row's global id is stored as a tag so code holding only the view can find which
        // contact it shows.
        Contact c = new Contact(mDbManager, cursor, /*subtypesFirst*/false);
        view.setTag(R.id.view_tag_data_id, Long.valueOf(c.getGlobalId()));

        // Relies on newView having attached the retainer, so every view passed here must come from
        // newView.
        ViewRetainer retainer = (ViewRetainer)view.getTag(R.id.view_tag_retainer);

        retainer.mFront.setVisibility(View.VISIBLE);
        // Blank or whitespace-only names show the localized placeholder; other names are shown in
        // lower case for the default locale.
        retainer.mName.setText(c.getFullName().trim().isEmpty() ? mContext.getString(R.string.no_name_parentheses) : c.getFullName().toLowerCase(Locale.getDefault()));
        // The image address is the media base URL followed by the contact's image path, with the
        // stock photo shown until the load finishes.
        GlideRequest<Drawable> request = GlideApp.with(context)
                .load(Constants.mediaUrl("https://media.example/mask/") + c.getImageUrl())
                .placeholder(R.drawable.mask_stock_photo);
        // Requesting exactly the tile size and cropping to the center makes every picture fill its
        // square without distortion.
        request.override(TILE_DIMENSION, TILE_DIMENSION)
                .centerCrop()
                .into(retainer.mForeground);

        int myRelationship = cursor.getInt(cursor.getColumnIndex("my_relationship_state"));
        int theirRelationship = cursor.getInt(cursor.getColumnIndex("their_relationship_state"));
        String name = c.getFullName().trim();
        // The header is the upper-cased first letter of the trimmed name, so "anna" gives "A" and
        // an empty name gives an empty header.
        String nameHeader = name.isEmpty() ? "" : String.valueOf(Character.toUpperCase(name.charAt(0)));
        //Contacts with any of these relationship flags show the pending overlay instead of a letter header
        if (((myRelationship & 1) > 0)
                || ((myRelationship & 2) > 0)
                || ((myRelationship & 0x20) > 0)
                || ((theirRelationship & 0x20) > 0)) {
            retainer.mLetter.setVisibility(View.GONE);
            retainer.mPending.setVisibility(View.VISIBLE);
            retainer.mOverlay.setVisibility(View.VISIBLE);
        } else {
            // A header appears only on the first tile of each letter group, found by comparing
            // against the row just before this one; for "Adam" after "Anna" both give "A" and the
            // header is hidden.
            if (cursor.moveToPrevious()) {
                Contact previous = new Contact(mDbManager, cursor, /*subtypesFirst*/false);
                String prevName = previous.getFullName().trim();
                String prevNameHeader = prevName.isEmpty() ? "" : String.valueOf(Character.toUpperCase(prevName.charAt(0)));

                //Show the header when the letter changes or the previous contact shows the pending overlay
                if (!prevNameHeader.equals(nameHeader)
                        || previous.isPendingRelationship()) {
                    retainer.mLetter.setVisibility(View.VISIBLE);
                    retainer.mLetter.setText(nameHeader);
                } else {
                    retainer.mLetter.setVisibility(View.GONE);
                }
            } else {
                //First group header is always displayed
                retainer.mLetter.setVisibility(View.VISIBLE);
                retainer.mLetter.setText(nameHeader);
            }
            retainer.mPending.setVisibility(View.GONE);
            retainer.mOverlay.setVisibility(View.GONE);
            // Returns the cursor to the row being bound in both branches, since a failed
            // moveToPrevious on the first row leaves it before the first row.
            cursor.moveToNext();
        }
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        View view = View.inflate(context, mViewId, null);
        // AbsListView layout params are needed because the tile is attached to a grid, and they
        // make each tile TILE_DIMENSION square.
        view.setLayoutParams(new AbsListView.LayoutParams(TILE_DIMENSION, TILE_DIMENSION));
        view.findViewById(R.id.name).setSelected(true); //To fire the ellipsize marquee for long names
        ((ViewGroup.MarginLayoutParams)view.findViewById(R.id.name_backdrop).getLayoutParams()).topMargin = (TILE_DIMENSION / 4);

        // Child views are looked up once here so bindView can reach them through the tag without
        // searching the tree on each bind.
        ViewRetainer retainer = createViewRetainer(view);
        view.setTag(R.id.view_tag_retainer, retainer);

        return view;
    }

    ViewRetainer createViewRetainer(View view) {
        View front = view.findViewById(R.id.front);
        return new ViewRetainer(front,
                (ImageView)front.findViewById(R.id.foreground),
                (TextView)front.findViewById(R.id.letter),
                (TextView)view.findViewById(R.id.name),
                front.findViewById(R.id.overlay),
                front.findViewById(R.id.pending),
                front.findViewById(R.id.checkmark),
                view.findViewById(R.id.search_overlay));

    }

    @Override
    public Cursor swapCursor(Cursor cursor) {
        Cursor previousCursor = super.swapCursor(cursor);
        // Recomputes the id column for the new cursor; a null cursor makes mDataValid false and
        // the index -1.
        mRowGlobalIDColumn = mDataValid ? cursor.getColumnIndexOrThrow("global_id") : -1;
        return previousCursor;
    }

    @Override
    public long getItemId(int position) {
        // Returns 0 when there is no valid cursor or the position can't be reached; otherwise the
        // row's global_id.
        return mDataValid && mCursor != null && mCursor.moveToPosition(position)
                ? mCursor.getLong(mRowGlobalIDColumn) : 0;
    }

    /**
     * Holds references to one tile's child views so they are found only once, when the tile is
     * created.
     */
    class ViewRetainer {
        View mFront;
        ImageView mForeground;
        TextView mLetter;
        TextView mName;
        View mCheckMark;
        View mOverlay;
        View mPending;
        View mSearchOverlay;

        ViewRetainer(View front, ImageView foreground, TextView letter, TextView name, View overlay, View pending, View checkmark, View searchOverlay) {
            mFront = front;
            mForeground = foreground;
            mLetter = letter;
            mName = name;
            mOverlay = overlay;
            mPending = pending;
            mCheckMark = checkmark;
            mSearchOverlay = searchOverlay;
        }
    }

    @Override
    public void dump() {
        // Drops the cursor, which CursorAdapter.changeCursor also closes, and leaves the adapter
        // with no data.
        changeCursor(null);
    }

}
