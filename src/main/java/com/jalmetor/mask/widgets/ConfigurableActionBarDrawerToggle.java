/*
 * Drawer toggle that can run a one-time task on the next drawer state change.
 * performOnDrawerStateChange stores the task, replacing any earlier one. onDrawerStateChanged runs
 * the task after the normal toggle handling and then clears it.
 */
package com.jalmetor.mask.widgets;

import android.app.Activity;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;

public class ConfigurableActionBarDrawerToggle extends ActionBarDrawerToggle {

    public ConfigurableActionBarDrawerToggle(Activity activity, DrawerLayout drawerLayout, int openDrawerContentDescRes, int closeDrawerContentDescRes) {
        super(activity, drawerLayout, openDrawerContentDescRes, closeDrawerContentDescRes);
    }

    public ConfigurableActionBarDrawerToggle(Activity activity, DrawerLayout drawerLayout, Toolbar toolbar, int openDrawerContentDescRes, int closeDrawerContentDescRes) {
        super(activity, drawerLayout, toolbar, openDrawerContentDescRes, closeDrawerContentDescRes);
    }

    private Runnable mTemporaryOpenDrawerStateChangeRunnable;

    @Override
    public void onDrawerStateChanged(int newState) {
        super.onDrawerStateChanged(newState);
        // The task runs once, on whichever state change comes first, such as the start of a drag,
        // not only when the drawer opens or closes.
        if (mTemporaryOpenDrawerStateChangeRunnable != null) {
            mTemporaryOpenDrawerStateChangeRunnable.run();
            mTemporaryOpenDrawerStateChangeRunnable = null;
        }
    }

    public void performOnDrawerStateChange(Runnable task) {
        mTemporaryOpenDrawerStateChangeRunnable = task;
    }

}
