/*
 * Callback receiving the convertView handed over for recycling.
 */
package com.jalmetor.library.interfaces;

import android.view.View;

public interface RecycleListener {

    public void onRecycle(View convertView);
}
