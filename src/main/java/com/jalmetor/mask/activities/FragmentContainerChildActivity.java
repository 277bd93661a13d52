/*
 * Hosts one framework fragment inside a toolbar layout, always using the ThemeManager theme for
 * the stored app theme. The fragment's class is named by the intent's identifier extra, and the
 * intent's bundle extra becomes its arguments. Back presses go to the fragment first when it
 * implements BackButtonInterceptor.
 */
package com.jalmetor.mask.activities;

import android.app.Fragment;
import android.os.Bundle;

import com.jalmetor.mask.R;
import com.jalmetor.mask.ThemeManager;
import com.jalmetor.mask.interfaces.BackButtonInterceptor;

public class FragmentContainerChildActivity extends ChildActivity {

    @Override
    protected int getTheme(String appTheme) {
        return ThemeManager.getInstance().getTheme(appTheme, true);
    }

    @Override
    protected boolean isThemed() {
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final String fragmentIdentifier = getIntent().getStringExtra("com.jalmetor.EXTRA_IDENTIFIER");
        // Without an identifier there is nothing to show, so the activity closes before any layout
        // is set.
        if (null == fragmentIdentifier) {
            finish();
            return;
        }
        setContentView(R.layout.container_with_toolbar);
        final Bundle args = getIntent().getBundleExtra("com.jalmetor.mask.EXTRA_BUNDLE_DATA");
        if (null == savedInstanceState) {
            final Fragment fragment = Fragment.instantiate(this, fragmentIdentifier, args);
            getFragmentManager().beginTransaction().add(R.id.container, fragment).commit();
        }
        else {
            // After recreation the fragment manager has already restored the previous fragment; it
            // is replaced only when none exists or its class differs from the identifier.
            final Fragment fragment = getFragmentManager().findFragmentById(R.id.container);
            if (null == fragment || !fragmentIdentifier.equals(fragment.getClass().getName())) {
                getFragmentManager().beginTransaction()
                                    .replace(R.id.container, Fragment.instantiate(this, fragmentIdentifier, args)).commit();
            }
        }
    }

    @Override
    public void onBackPressed() {
        final Fragment fragment = getFragmentManager().findFragmentById(R.id.container);
        // super handles back when the fragment cannot intercept it or returns false.
        if (!(fragment instanceof BackButtonInterceptor) || !((BackButtonInterceptor)fragment).handleBackButtonPressed()) {
            super.onBackPressed();
        }
    }
}
