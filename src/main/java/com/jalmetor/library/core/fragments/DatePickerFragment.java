/*
 * Shows a date picker dialog that opens on today's date or on a time the caller supplies, and
 * passes the chosen date to one registered listener when OK is pressed. Callers set the initial
 * time and the listener before the dialog is built. onCreateDialog reads the initial time once,
 * and the OK button reads the date back from the picker and hands it to the listener.
 */
package com.jalmetor.library.core.fragments;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.DatePicker;

import java.util.Calendar;

public class DatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {

    /**
     * Epoch milliseconds to open on. -1 means unset, so any value of 0 or more is applied,
     * including 0 itself.
     */
    private long mInitialTime;

    public DatePickerFragment() {
        mInitialTime = -1;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the current date as the default date in the picker
        final Calendar c = Calendar.getInstance();
        int year = c.get(Calendar.YEAR);
        int month = c.get(Calendar.MONTH);
        int day = c.get(Calendar.DAY_OF_MONTH);

        // Create a new instance of DatePickerDialog and return it
        final DatePickerDialog picker = new DatePickerDialog(getActivity().getParent() != null ? getActivity().getParent() : getActivity(), null, year, month, day);

        if(mInitialTime > -1) {
            final Calendar initialDate = Calendar.getInstance();
            initialDate.setTimeInMillis(mInitialTime);
            picker.updateDate(initialDate.get(Calendar.YEAR), initialDate.get(Calendar.MONTH), initialDate.get(Calendar.DAY_OF_MONTH));
        }

        picker.getDatePicker().setCalendarViewShown(false);

        picker.setButton(Dialog.BUTTON_POSITIVE, getActivity().getString(android.R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                final DatePicker datePicker = picker.getDatePicker();

                // commit any pending text input before reading the date
                datePicker.clearFocus();

                if (mListener != null) {
                    mListener.onDateSet(datePicker, datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth());
                }
            }
        });

        // Cancel does nothing beyond the dialog's default dismissal.
        picker.setButton(Dialog.BUTTON_NEGATIVE, getActivity().getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });

        picker.setCanceledOnTouchOutside(true);

        return picker;
    }


    /**
     * Call this only while the dialog exists, after onCreateDialog has run. The month is
     * zero-based, as in Calendar.MONTH.
     */
    public void updateDate(int year, int month, int day) {
        final DatePickerDialog picker = (DatePickerDialog) getDialog();
        picker.updateDate(year, month, day);
    }

    /**
     * Takes effect only if called before the dialog is created, because onCreateDialog reads it
     * once.
     */
    public void setInitialTime(long timeInMillis) {
        this.mInitialTime = timeInMillis;
    }

    private DatePickerDialog.OnDateSetListener mListener;

    /**
     * Forwards to the registered listener, if there is one.
     */
    @Override
    public void onDateSet(DatePicker datePicker, int year, int month, int day) {
        if(mListener != null) {
            mListener.onDateSet(datePicker, year, month, day);
        }
    }

    public void setOnDateSetListener(DatePickerDialog.OnDateSetListener listener) {
        mListener = listener;
    }
}
