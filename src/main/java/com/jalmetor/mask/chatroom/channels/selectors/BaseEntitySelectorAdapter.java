package com.jalmetor.mask.chatroom.channels.selectors;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.database.Cursor;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.CursorAdapter;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.jalmetor.mask.R;
import com.jalmetor.mask.database.DatabaseManager;
import com.jalmetor.mask.glide.GlideApp;

import java.util.HashMap;
import java.util.Map;

/**
 * This is a generic adapter that contains the entire view to display entities.
 */
public abstract class BaseEntitySelectorAdapter<T> extends CursorAdapter implements SelectableCursorAdapter<T> {

    int mLayoutResource;

    private Context mContext;
    private View.OnClickListener mRowClickListener;
    private DatabaseManager mDbManager = DatabaseManager.getInstance();

    /**
     * Entities are keyed by the cursor's global_id column. Entries are only valid for the cursor
     * they came from.
     */
    Map<Long, T> mEntityCache = new HashMap<>();

    public BaseEntitySelectorAdapter(Context context, int layoutResource, Cursor cursor, View.OnClickListener l) {
        super(context, cursor, 0);
        mContext = context;
        mLayoutResource = layoutResource;
        mRowClickListener = l;
    }

    /**
     * We clear out the cache upon a cursor swap, to ensure the cache is only valid
     * for one set of data.
     */
    @Override
    public Cursor swapCursor(Cursor c) {
        // The cache is cleared before the swap, so entities from the old cursor are never returned
        // for the new one.
        mEntityCache.clear();
        return super.swapCursor(c);
    }

    /**
     * The overlay scales 0 to 1 when shown and 1 to 0 when hidden. It is made visible first so
     * that the shrink-out animation can be seen.
     */
    @Override
    public void animateCheckMarkVisibility(final View ckecmarkOverlay, final boolean shown) {
        // If we are shown we animate in, otherwise we animate out
        float scale = (shown) ? 0 : 1;
        float finalScale = (shown) ? 1 : 0;

        ckecmarkOverlay.setScaleX(scale);
        ckecmarkOverlay.setScaleY(scale);
        ckecmarkOverlay.setVisibility(View.VISIBLE);

        ckecmarkOverlay.animate()
                .setDuration(ckecmarkOverlay.getContext().getResources().getInteger(android.R.integer.config_shortAnimTime))
                .scaleX(finalScale)
                .scaleY(finalScale)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        // If our check mark is no longer shown, we want to hide the check mark
                        // overlay view to ensure no overdraw occurs
                        ckecmarkOverlay.setVisibility((shown) ? View.VISIBLE : View.INVISIBLE);

                        // The scale is reset to 1 so the next call starts from the values it sets
                        // itself, whatever this animation ended at.
                        ckecmarkOverlay.setScaleX(1);
                        ckecmarkOverlay.setScaleY(1);
                    }
                });
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        // The holder is stored as the item view's tag. The touch listener reads it from the row's
        // parent, so the row must be a direct child of this view.
        View view = View.inflate(mContext, mLayoutResource, null);

        ViewHolder viewHolder = new ViewHolder(
                view.findViewById(R.id.top_background),
                view.findViewById(R.id.bottom_background),
                view.findViewById(R.id.letter),
                view.findViewById(R.id.row_background),
                view.findViewById(R.id.row),
                view.findViewById(R.id.image),
                view.findViewById(R.id.image_overlay),
                view.findViewById(R.id.name));
        // The row's click listener is shared by all rows. Rows carry their adapter position as a
        // tag set in bindView.
        view.setTag(viewHolder);

        // Setup a touch listener to act as a selector
        viewHolder.mRow.setOnTouchListener(mTouchListener);

        // Setup the listener that determines what happens if the user clicks on the row
        viewHolder.mRow.setOnClickListener(mRowClickListener);

        return view;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        int position = cursor.getPosition();
        T curItem = retrieveItem(position);

        ViewHolder viewHolder = (ViewHolder) view.getTag();
        // Views are recycled, so the cached neighbour header from a previous binding is dropped.
        // The touch listener then looks it up again.
        viewHolder.mOtherLetterBackground = null;
        viewHolder.mOtherLetterBackgroundChecked = false;

        // Configure the header views
        View headerView = (View) viewHolder.mTopHeaderBackground.getParent();
        // This reads the prior item, which moves the cursor. retrieveItem restores the position
        // afterwards.
        configureLetterHeader(headerView, curItem, position);

        // Configure the contact image
        GlideApp.with(context)
                .asBitmap()
                .load(getEntityImage(curItem))
                .placeholder(R.drawable.mask_stock_photo)
                .roundedCenterCrop(17.5F)
                .into(viewHolder.mImage);

        viewHolder.mName.setText(getEntityName(curItem));

        // Store the position on the row for the touch listener
        viewHolder.mRow.setTag(position);

        // Ensure the top header background is not clickable, instead we will
        // set its pressed state either on down/up touch events to achieve the selector look.
        viewHolder.mTopHeaderBackground.setClickable(false);
        // The top header's pressed state is driven by the previous row's touch listener, not by
        // its own clicks.
        viewHolder.mTopHeaderBackground.setFocusable(false);
    }

    /**
     * Configure and show the letter header as needed by the adapter's current item.
     * The header is always shown for the first item, and otherwise only when the
     * current letter differs from the prior item's letter.
     */
    private void configureLetterHeader(View headerView, T curItem, int position) {

        // Names must be non-empty, since charAt(0) throws on an empty string.
        String curName = getEntityName(curItem);
        String curLetter = "" + Character.toUpperCase(curName.charAt(0));

        // Headers assume the cursor is ordered by name. With an unordered cursor the same letter
        // can show up as several headers.
        if (position == 0) {
            // Always show the header in this case
            headerView.setVisibility(View.VISIBLE);
            ((TextView) headerView.findViewById(R.id.letter)).setText(curLetter);
        } else {
            // Show the header based on whether or not the prior item starts with the same letter
            T priorItem = retrieveItem(position - 1);
            String priName = getEntityName(priorItem);
            String priLetter = "" + Character.toUpperCase(priName.charAt(0));

            // For example, "Alice" followed by "adam" both give "A", so the second row's header is
            // hidden.
            headerView.setVisibility(priLetter.equals(curLetter) ? View.GONE : View.VISIBLE);

            if (headerView.getVisibility() == View.VISIBLE) {
                ((TextView) headerView.findViewById(R.id.letter)).setText(curLetter);
            }
        }
    }

    /**
     * Extracts the T from the current cursor at the specified position. Keeps
     * a cache map, which caches items within the current cursor and returns the cached T
     * if found.
     *
     * The cache is invalidated by swapping the cursor.
     */
    @Override
    public T retrieveItem(int position) {
        Cursor cursor = getCursor();
        // The position is saved and restored because CursorAdapter binds from the cursor's current
        // position. configureLetterHeader also calls this for the prior row in the middle of a
        // bind.
        int originalPosition = cursor.getPosition();

        cursor.moveToPosition(position);
        long globalId = cursor.getLong(cursor.getColumnIndex("global_id"));

        T entity = mEntityCache.get(globalId);
        // A miss creates the entity from the cursor row once and caches it. Later binds of the
        // same global_id reuse it.
        if (entity == null) {
            entity = createNewEntity(mDbManager, cursor);
            mEntityCache.put(globalId, entity);
        }
        cursor.moveToPosition(originalPosition);

        return entity;
    }

    protected abstract T createNewEntity(DatabaseManager dbManager, Cursor cursor);
    protected abstract String getEntityName(T entity);
    protected abstract String getEntityImage(T entity);

    public Context getContext() {
        return mContext;
    }

    /**
     * Listens when the user interacts with the row and sets the pressed state of the
     * row background, the bottom header background (when the letter is shown) and the
     * top header background of the following row, if that one is shown.
     */
    private View.OnTouchListener mTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // v is the row; its parent is the item view that holds the ViewHolder tag.
            View parent = (View) v.getParent();
            ViewHolder viewHolder = (ViewHolder) parent.getTag();
            int action = event.getActionMasked();

            // Pressed is true on down and move. Up and cancel clear it.
            viewHolder.mRowBackground.setPressed((action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE));

            if (viewHolder.mLetter.isShown()) {
                viewHolder.mBottomHeaderBackground.setPressed((action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE));
            }

            // Views below this row may have been recycled since the last gesture, so the
            // neighbour header is looked up again at the start of each touch.
            if (action == MotionEvent.ACTION_DOWN) {
                viewHolder.mOtherLetterBackground = null;
                viewHolder.mOtherLetterBackgroundChecked = false;
            }

            // Check for top header behind this row. Only look for top headers behind if
            // we are not the last row.
            if (viewHolder.mOtherLetterBackgroundChecked) {
                if (viewHolder.mOtherLetterBackground != null && viewHolder.mOtherLetterBackground.isShown()) {
                    viewHolder.mOtherLetterBackground.setPressed((action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE));
                }
            } else {
                // First get the ListView containing the parent
                AbsListView listView = ((AbsListView) parent.getParent());

                int headerCount = 0;
                // Account for any list header views
                ListAdapter adapter = listView.getAdapter();
                if (adapter instanceof HeaderViewListAdapter) {
                    headerCount = ((HeaderViewListAdapter) listView.getAdapter()).getHeadersCount();
                }

                // The tag is the adapter position, which excludes list header views. The header
                // count converts it to a ListView position. For example, with 1 header, adapter
                // position 3 is list position 4. The next row is then child 4 + 1 - firstVisible.
                int position = (int) v.getTag();

                // Last element cannot observe the top header behind it
                if (position == getCount() - 1) {
                    viewHolder.mOtherLetterBackgroundChecked = true;
                } else {
                    position = position + headerCount;

                    // When this row is the last visible one, the next row is not laid out. The
                    // checked flag stays false, so the lookup is retried on the next touch.
                    if (position != listView.getLastVisiblePosition()) {
                        View sibling = listView.getChildAt(position + 1 - listView.getFirstVisiblePosition());

                        ViewHolder siblingVh = (ViewHolder) sibling.getTag();

                        // Check to see if the top header is shown
                        if (siblingVh.mTopHeaderBackground.isShown()) {
                            viewHolder.mOtherLetterBackground = siblingVh.mTopHeaderBackground;
                            viewHolder.mOtherLetterBackground.setPressed((action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE));
                        }

                        // Mark that we looked for a top header
                        viewHolder.mOtherLetterBackgroundChecked = true;
                    }
                }
            }

            // Always return false so the ListView still handles touches.
            return false;
        }
    };

    static class ViewHolder {

        View mTopHeaderBackground;
        View mBottomHeaderBackground;
        TextView mLetter;
        View mRowBackground;
        View mRow;
        ImageView mImage;
        ImageView mCheckmarkOverlay;
        TextView mName;

        /**
         * The next row's top header, drawn behind this row. The flag below records that the lookup
         * has been done for the current touch gesture.
         */
        View mOtherLetterBackground;
        boolean mOtherLetterBackgroundChecked;

        ViewHolder(View topHeaderBackground,
                   View bottomHeaderBackground,
                   TextView letter,
                   View rowBackground,
                   View row,
                   ImageView image,
                   ImageView checkmarkOverlay,
                   TextView name) {
            mTopHeaderBackground = topHeaderBackground;
            mBottomHeaderBackground = bottomHeaderBackground;
            mLetter = letter;
            mRowBackground = rowBackground;
            mRow = row;
            mImage = image;
            mCheckmarkOverlay = checkmarkOverlay;
            mName = name;
        }

    }

}
