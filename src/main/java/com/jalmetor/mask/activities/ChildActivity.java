package com.jalmetor.mask.activities;

import android.content.Intent;
import android.view.MenuItem;

import androidx.appcompat.widget.Toolbar;

import com.jalmetor.mask.Constants;
import com.jalmetor.mask.R;

/**
 * A screen below the main one: its layout's toolbar becomes the action bar with Up shown, Up goes
 * back to the parent (or just finishes), and a title passed in the intent is shown.
 */
public class ChildActivity extends ThemedActivity {

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        final Toolbar toolbar = findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        final String title = getIntent().getStringExtra(Constants.EXTRA_TITLE);
        if (title != null) {
            setTitle(title);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            final Intent upIntent = getParentActivityIntent();
            if (upIntent != null) {
                navigateUpTo(upIntent);
            } else {
                finish();
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
