/*
 * Builds an AlertDialog from a title, a message, an item list and up to three buttons that the
 * caller sets on the fragment before it is shown. The setters only store values in fields.
 * onCreateDialog reads them once and adds each part only if it was set, so a setter called after
 * the dialog is built does not change it. Cancellation is forwarded to an optional listener from
 * onCancel. A fragment recreated from saved state dismisses itself instead of showing.
 */
package com.jalmetor.library.core.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;

import com.jalmetor.library.Application;

public class SimpleDialogFragment extends DialogFragment {
    private String mTitle;
    private String mMessage;
    private CharSequence[] mItems;
    private DialogInterface.OnClickListener mItemListener;

    /**
     * String resource id for the positive button. 0, the default, leaves the button out, and the
     * same rule applies to the negative and neutral texts.
     */
    private int mPositiveText;
    private DialogInterface.OnClickListener mPositiveListener;
    private int mNegativeText;
    private DialogInterface.OnClickListener mNegativeListener;
    private int mNeutralText;
    private DialogInterface.OnClickListener mNeutralListener;
    private DialogInterface.OnCancelListener mCancelListener;

    public SimpleDialogFragment() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The values and listeners live only in the instance that was shown, and listeners can't
        // be saved. A dialog rebuilt after a rotation or a process restart is closed, not shown
        // empty.
        if (savedInstanceState != null) {
            setShowsDialog(false);
            dismiss();
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Uses the parent activity as the context when the activity is embedded in one.
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity().getParent() != null ? getActivity().getParent() : getActivity());

        if (mTitle != null) {
            alertDialogBuilder.setTitle(mTitle);
        }

        if (mMessage != null) {
            alertDialogBuilder.setMessage(mMessage);
        }

        if (mPositiveText > 0) {
            alertDialogBuilder.setPositiveButton(mPositiveText, mPositiveListener);
        }

        if (mNegativeText > 0) {
            alertDialogBuilder.setNegativeButton(mNegativeText, mNegativeListener);
        }

        if (mNeutralText > 0) {
            alertDialogBuilder.setNeutralButton(mNeutralText, mNeutralListener);
        }

        if (mItems != null) {
            alertDialogBuilder.setItems(mItems, mItemListener);
        }

        return alertDialogBuilder.create();
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    public void setMessage(String message) {
        mMessage = message;
    }

    public void setTitleAndMessage(String title, String message) {
        mTitle = title;
        mMessage = message;
    }

    /**
     * Reads the string array through Application.get() rather than through the fragment's
     * activity, then stores it as the item list.
     */
    public void setItems(int arrayResId, DialogInterface.OnClickListener listener) {
        Resources res = Application.get().getResources();
        setItems(res.getStringArray(arrayResId), listener);
    }

    /**
     * The listener receives the index of the tapped item as its which argument.
     */
    public void setItems(CharSequence[] items, DialogInterface.OnClickListener listener) {
        mItems = items;
        mItemListener = listener;
    }

    /**
     * A null listener still shows the button, and pressing it then only dismisses the dialog.
     */
    public void setPositiveButton(int textResId, DialogInterface.OnClickListener listener) {
        mPositiveText = textResId;
        mPositiveListener = listener;
    }

    public void setNegativeButton(int textResId, DialogInterface.OnClickListener listener) {
        mNegativeText = textResId;
        mNegativeListener = listener;
    }

    public void setNeutralButton(int textResId, DialogInterface.OnClickListener listener) {
        mNeutralText = textResId;
        mNeutralListener = listener;
    }

    /**
     * Runs when the dialog is cancelled, such as by the back key, and not when one of its buttons
     * is pressed.
     */
    public void setOnCancelListener(DialogInterface.OnCancelListener listener) {
        mCancelListener = listener;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // The superclass handling runs first, and then the caller's listener receives the same
        // dialog.
        super.onCancel(dialog);
        if (mCancelListener != null) {
            mCancelListener.onCancel(dialog);
        }
    }
}
