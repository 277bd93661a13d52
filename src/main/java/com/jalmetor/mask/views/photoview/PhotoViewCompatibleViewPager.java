package com.jalmetor.mask.views.photoview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

/**
 * ViewPager that hosts PhotoViews. A pinch that ends while the pager is intercepting can leave
 * the pager with a pointer index that no longer exists; such events are dropped instead of
 * crashing.
 */
public class PhotoViewCompatibleViewPager extends ViewPager {

    public PhotoViewCompatibleViewPager(Context context) {
        super(context);
    }

    public PhotoViewCompatibleViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        try {
            return super.onInterceptTouchEvent(ev);
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        try {
            return super.onTouchEvent(ev);
        } catch (IllegalArgumentException e) {
            return false;
        }
    }
}
