package com.jalmetor.mask.activities;

import android.os.Bundle;

/**
 * A screen shown as a full-screen dialog; subclasses name their layout, which is set in onCreate.
 */
public abstract class FullScreenDialogActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getContentViewId());
    }

    protected abstract int getContentViewId();
}
