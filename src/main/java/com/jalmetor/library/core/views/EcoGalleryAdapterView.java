package com.jalmetor.library.core.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;

/**
 * Base of the kit's adapter-backed galleries: it holds the selected position and tells an
 * OnItemSelectedListener when the selection settles on a new item.
 *
 * @param <T> the adapter type
 */
public abstract class EcoGalleryAdapterView<T extends Adapter> extends ViewGroup {
    public static final int INVALID_POSITION = -1;

    public interface OnItemSelectedListener {
        /**
         * @param view the selected item's view, or null if it is not laid out
         */
        void onItemSelected(EcoGalleryAdapterView<?> parent, View view, int position, long id);

        void onNothingSelected(EcoGalleryAdapterView<?> parent);
    }

    int mSelectedPosition = INVALID_POSITION;
    /**
     * The position the listener last heard of, so it is told only of changes.
     */
    private int mReportedPosition = INVALID_POSITION;
    private OnItemSelectedListener mOnItemSelectedListener;

    private final Runnable mSelectionReporter = new Runnable() {
        @Override
        public void run() {
            reportSelection();
        }
    };

    public EcoGalleryAdapterView(Context context) {
        super(context);
    }

    public EcoGalleryAdapterView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EcoGalleryAdapterView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public abstract T getAdapter();

    public abstract void setAdapter(T adapter);

    /**
     * @return the selected item's view, or null if it is not laid out
     */
    public abstract View getSelectedView();

    public void setOnItemSelectedListener(OnItemSelectedListener listener) {
        mOnItemSelectedListener = listener;
    }

    public OnItemSelectedListener getOnItemSelectedListener() {
        return mOnItemSelectedListener;
    }

    /**
     * @return the selected adapter position, or INVALID_POSITION when the adapter is empty
     */
    public int getSelectedItemPosition() {
        return mSelectedPosition;
    }

    public int getCount() {
        T adapter = getAdapter();
        return adapter == null ? 0 : adapter.getCount();
    }

    /**
     * Makes the next report go out even if the position is the same, e.g. for a new adapter.
     */
    void forgetReportedSelection() {
        mReportedPosition = INVALID_POSITION - 1;
    }

    /**
     * Tells the listener of a changed selection after the current layout or scroll step.
     */
    void scheduleSelectionReport() {
        removeCallbacks(mSelectionReporter);
        post(mSelectionReporter);
    }

    private void reportSelection() {
        if (mReportedPosition == mSelectedPosition) {
            return;
        }
        mReportedPosition = mSelectedPosition;
        if (mOnItemSelectedListener == null) {
            return;
        }
        T adapter = getAdapter();
        if (mSelectedPosition == INVALID_POSITION || adapter == null) {
            mOnItemSelectedListener.onNothingSelected(this);
        } else {
            mOnItemSelectedListener.onItemSelected(this, getSelectedView(), mSelectedPosition,
                    adapter.getItemId(mSelectedPosition));
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        removeCallbacks(mSelectionReporter);
    }
}
