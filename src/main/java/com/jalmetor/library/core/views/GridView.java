package com.jalmetor.library.core.views;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The kit's GridView, used by layouts under this name. It adds nothing to the platform grid.
 */
public class GridView extends android.widget.GridView {
    public GridView(Context context) {
        super(context);
    }

    public GridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public GridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
