/*
 * A Spinner that stores a string array and a child layout resource id, both optionally read from
 * the Milu source and child_layout XML attributes and replaceable through setters.
 */
package com.jalmetor.library.core.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.Spinner;

import com.jalmetor.library.R;

public class ArrayedSpinner extends Spinner{
    String[] mSource = null;
    int mLayoutId = 0;

    public ArrayedSpinner(Context context, AttributeSet attrs){
        super(context, attrs);
        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.Milu);
        int N = ta.getIndexCount();
        // Only attributes actually set in XML are visited, so absent ones leave mSource null and
        // mLayoutId 0.
        for(int i = 0; i < N; i++){
            int attr = ta.getIndex(i);
            if(attr == R.styleable.Milu_source){
                // The source attribute must reference a string-array resource; its entries are
                // loaded once, here.
                mSource = context.getResources().getStringArray(ta.getResourceId(attr, 0));
            } else if(attr == R.styleable.Milu_child_layout){
                mLayoutId = ta.getResourceId(attr, 0);
            }
        }
        ta.recycle();
    }

    public void setSourceArray(String[] src){
        mSource = src;
    }

    public String[] getSourceArray(){
        return mSource;
    }

    public void setLayoutId(int id){
        mLayoutId = id;
    }

    public int getLayoutId(){
        return mLayoutId;
    }
}
