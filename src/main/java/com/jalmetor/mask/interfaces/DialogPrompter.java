package com.jalmetor.mask.interfaces;

import android.os.Bundle;

/**
 * This interface should be implemented by any {@link android.app.Fragment fragments}
 * that should be capable of prompting the user with an {@link android.app.AlertDialog}.
 */
public interface DialogPrompter {

    /**
     * Allows a {@link android.app.Fragment fragment} to prompt the
     * user with a custom {@link android.app.AlertDialog} that can be
     * prepared and shown later.
     *
     * @param dialogType    the type of {@link android.app.AlertDialog} to
     *                      display to the user
     * @param args          the input data required by the dialog to
     *                      construct itself properly (can be {@code null})
     */
    public void displayDialog(int dialogType, Bundle args);
}
