/*
 * Button that draws its text with a font loaded from the app's assets, styled by the Milu
 * textStyle attribute, and uses DefaultButtonStyle as its default style.
 */
package com.jalmetor.library.core.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.Button;

import com.jalmetor.library.R;

public class TypefacedButton extends Button {
    String mTtfName;
    int mTextStyle;

    public TypefacedButton(Context context, AttributeSet attrs) {
        super(context, attrs, 0, R.style.DefaultButtonStyle);

        // Only attributes set in XML are visited; mTextStyle stays 0, which is Typeface.NORMAL,
        // when textStyle is absent.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.Milu);
        int n = a.getIndexCount();
        for (int i = 0; i < n; i++) {
            int attr = a.getIndex(i);

            if (attr == R.styleable.Milu_ttf_name) {
                mTtfName = a.getString(attr);
            } else if (attr == R.styleable.Milu_textStyle) {
                mTextStyle = a.getInteger(attr, Typeface.NORMAL);
            }
        }
        a.recycle();

        // The font is fixed, whatever ttf_name says
        mTtfName = "pt_sans_regular.ttf";

        init();
    }

    private void init() {
        // The font is loaded from the assets' font folder each time a button is constructed.
        setTypeface(Typeface.createFromAsset(getContext().getAssets(), "font/" + mTtfName), mTextStyle);
    }
}
