/*
 * Binds each cursor row of generated locations into a swipeable RowStack list item: the image
 * loads through Glide with a stock placeholder, and the name and address go into two text views.
 * The adapter tracks at most one opened row by cursor position, with -1 meaning none. Its internal
 * listener updates that position when a row rotates open or closed, then forwards each event to
 * the optional external listener. Because list views are recycled, bindView forces each row's open
 * state to match the tracked position. It also tags the row and its edit and trash buttons with
 * the position so click handlers can find the item.
 */
package com.jalmetor.mask.location;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalmetor.library.core.views.RowStack;
import com.jalmetor.library.core.views.RowStack.RowStackStateListener;
import com.jalmetor.mask.Constants;
import com.jalmetor.mask.R;
import com.jalmetor.mask.database.DatabaseManager;
import com.jalmetor.mask.database.objects.GeneratedLocation;
import com.jalmetor.mask.glide.GlideApp;

public class MyChatroomsListAdapter extends CursorAdapter {

    /**
     * Singleton passed to GeneratedLocation so each bound cursor row can be wrapped as a location
     * object.
     */
    private DatabaseManager mDbManager;

    /**
     * Optional listener set through setDragToStopListener; while it is null, events are only
     * handled internally.
     */
    private RowStackStateListener mExternalRowStackStateListener;
    // Forwards every event to the external listener and keeps the right row's drop shadow aligned.
    private RowStackStateListener mInternalRowStackStateListener =
            new RowStackStateListener() {

                @Override
                public void onDrag(RowStack rowStack, float velX, float velY) {
                    if(mExternalRowStackStateListener != null)
                        mExternalRowStackStateListener.onDrag(rowStack, velX, velY);
                    // Screen-relative x of the main row's right edge: its layout right plus its
                    // current drag offset. For example, right 1080 with translation -300 gives
                    // 780, so a shadow laid out at left 0 is shifted by 780 and stays against the
                    // sliding edge.
                    int left = (int)(rowStack.getMainRow().getRight() +
                            rowStack.getMainRow().getTranslationX());
                    final View dropShadow = rowStack.getRightRow().findViewById(R.id.dropshadow_right);
                    dropShadow.setTranslationX(left - dropShadow.getLeft());
                }

                @Override
                public void onDragEnded(RowStack rowStack) {
                    if(mExternalRowStackStateListener != null)
                        mExternalRowStackStateListener.onDragEnded(rowStack);
                }

                @Override
                public void onDragStarted(RowStack rowStack) {
                    if(mExternalRowStackStateListener != null)
                        mExternalRowStackStateListener.onDragStarted(rowStack);
                }

                @Override
                public void onRowStackStateChanged(RowStack rowStack, int state, boolean isRotated) {
                    // The tracked position only changes when no row is open or the event comes
                    // from the row already open, so a second row's state change cannot overwrite
                    // it. The tag holds the cursor position set in bindView.
                    if(mOpenedRow == -1 ||
                            mOpenedRow == ((Integer)rowStack.getTag())) {
                        if(isRotated)
                            setOpenedRow(((Integer)rowStack.getTag()));
                        else
                            setOpenedRow(-1);
                    }
                    if(mExternalRowStackStateListener != null)
                        mExternalRowStackStateListener.onRowStackStateChanged(rowStack, state, isRotated);
                }

            };

    /**
     * Cursor position of the row whose right panel is open, or -1 when none is.
     */
    private int mOpenedRow = -1;

    public MyChatroomsListAdapter(Context context, Cursor c, int flags) {
        super(context, c, flags);
        mDbManager = DatabaseManager.getInstance();
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        // The internal listener is attached once per inflated view and stays attached when the
        // view is later rebound to other positions.
        final View view = View.inflate(context, R.layout.my_chatrooms_list_item, null);
        ((RowStack)view.findViewById(R.id.row)).setRowStackStateListener(mInternalRowStackStateListener);
        return view;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        final GeneratedLocation location = new GeneratedLocation(mDbManager,
                cursor, false);
        GlideApp.with(context)
                .load(Constants.mediaUrl("https://cdn.example/mask/") + location.getImageUrl())
                .placeholder(R.drawable.mask_stock_photo)
                .centerCrop()
                .into((ImageView)view.findViewById(R.id.image));
        ((TextView)view.findViewById(R.id.suggestible)).setText(location.getName());
        ((TextView)view.findViewById(R.id.location)).setText(location.getAddress());
        final RowStack row = (RowStack)view.findViewById(R.id.row);
        final int pos = cursor.getPosition();
        // A recycled view may still show another position's open state, so the row is opened here
        // or closed otherwise, and the shadow is aligned with the same formula as in onDrag.
        if(mOpenedRow == pos) {
            row.openRightRow();
            final View dropShadow = row.getRightRow().findViewById(R.id.dropshadow_right);
            dropShadow.setTranslationX(row.getMainRow().getRight() +
                    row.getMainRow().getTranslationX() - dropShadow.getLeft());

        } else if(mOpenedRow != pos) {
            if(row.isRightRowShowing())
                row.closeRightRow();
        }
        // Tags are rewritten on every bind so they always name the position now shown, not the one
        // the recycled view last held.
        row.setTag(pos);
        row.getRightRow().findViewById(R.id.bttn_edit).setTag(pos);
        row.getRightRow().findViewById(R.id.bttn_trash).setTag(pos);
    }

    /**
     * The given listener replaces any earlier one and receives each event after the internal
     * listener sees it.
     */
    public void setDragToStopListener(RowStackStateListener listener) {
        mExternalRowStackStateListener = listener;
    }

    /**
     * No range check; callers pass a cursor position or -1.
     */
    public void setOpenedRow(int row) {
        mOpenedRow = row;
    }

    public void clearOpenedRow() {
        setOpenedRow(-1);
    }

    public int getOpenedRow() {
        return mOpenedRow;
    }

}
