/*
 * Gives an animation duration of 0 when battery saver is on or the animator duration scale is 0,
 * and otherwise returns the given duration, e.g. 300 stays 300.
 */
package com.jalmetor.mask.util;

import android.os.PowerManager;
import android.provider.Settings;

import com.jalmetor.mask.Application;

public class FragmentUtil {

    public static int createBatterySaverCompatibleAnimation(int durationMillies) {
        PowerManager powerManager = Application.get().getPowerManager();
        boolean batteryPowerSave = false;

        if (powerManager != null && powerManager.isPowerSaveMode())
            batteryPowerSave = true;

        // A missing setting defaults to 0f and so counts as animations being disabled.
        boolean animationsDisabled = Settings.Global.getFloat(
                Application.get().getContentResolver(),
                Settings.Global.ANIMATOR_DURATION_SCALE, 0f) == 0f;

        return batteryPowerSave || animationsDisabled ? 0 : durationMillies;
    }
}
