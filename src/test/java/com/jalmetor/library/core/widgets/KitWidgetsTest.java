/*
 * Robolectric tests for two widgets. The first drives the date-time picker dialog through its date
 * and time pages and reads back the time it returns. The second binds rows from a primary and an
 * auxiliary cursor through the DualCursorAdapter subclass Phones. Phones builds each row's text
 * from the person's name and the rows of the second cursor in that person's block, using
 * getAuxillaryCursor and getAuxillaryCursorSpanForPosition.
 */
package com.jalmetor.library.core.widgets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.ViewSwitcher;

import com.jalmetor.library.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class KitWidgetsTest {
    private final Activity mActivity = Robolectric.buildActivity(Activity.class).setup().get();

    @Test
    public void dateTimePickerReturnsThePickedDateAndTime() {
        DateTimePicker.DateTimePickerDialogBuilder builder = new DateTimePicker.DateTimePickerDialogBuilder(mActivity);
        // The dialog starts at 5 January 2024, 09:30:42.
        builder.setTimeInMillis(new GregorianCalendar(2024, Calendar.JANUARY, 5, 9, 30, 42).getTimeInMillis());
        List<Long> set = new ArrayList<>();
        DateTimePicker.DateTimePickerDialog dialog = builder.create();
        // Registered after create(), this listener reads the dialog's time when the positive
        // button is clicked.
        builder.setButtonListener(DialogInterface.BUTTON_POSITIVE, v -> set.add(dialog.getTimeInMillis()));
        dialog.show();
        // Runs the pending work so the dialog is shown and laid out.
        ShadowLooper.idleMainLooper();
        // Robolectric's ViewAnimator shadow does not clamp the page index that adding the first
        // page moves to; a device starts on the date page.
        ((ViewSwitcher) dialog.findViewById(R.id.DateTimePickerVS)).setDisplayedChild(0);

        ((DatePicker) dialog.findViewById(R.id.DatePicker)).updateDate(2024, Calendar.FEBRUARY, 29);
        View toTime = dialog.findViewById(R.id.SwitchToTime);
        // Switches the switcher to the time page, and the check below expects the time picker to
        // be shown.
        toTime.performClick();
        assertTrue(dialog.findViewById(R.id.TimePicker).isShown());
        TimePicker time = dialog.findViewById(R.id.TimePicker);
        time.setHour(18);
        time.setMinute(45);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // The expected time has 0 seconds, so the 42 seconds of the start time are not carried
        // over.
        assertEquals(List.of(new GregorianCalendar(2024, Calendar.FEBRUARY, 29, 18, 45).getTimeInMillis()), set);

        // Reset goes back to today at noon
        dialog.findViewById(R.id.ResetDateTime).performClick();
        // Today at 12:00:00.000 in the default time zone.
        Calendar noon = Calendar.getInstance();
        noon.set(Calendar.HOUR_OF_DAY, 12);
        noon.set(Calendar.MINUTE, 0);
        noon.set(Calendar.SECOND, 0);
        noon.set(Calendar.MILLISECOND, 0);
        assertEquals(noon.getTimeInMillis(), dialog.getTimeInMillis());
    }

    @Test
    public void dualCursorAdapterBindsEachRowsBlockOfTheSecondCursor() {
        MatrixCursor people = new MatrixCursor(new String[]{"_id", "name"});
        people.addRow(new Object[]{1, "Ann"});
        people.addRow(new Object[]{2, "Bob"});
        people.addRow(new Object[]{3, "Cy"});
        // Phones are sorted by _id, so each person's numbers form one block of rows.
        MatrixCursor phones = new MatrixCursor(new String[]{"_id", "phone"});
        phones.addRow(new Object[]{1, "111"});
        phones.addRow(new Object[]{1, "112"});
        phones.addRow(new Object[]{2, "221"});
        phones.addRow(new Object[]{3, "331"});
        phones.addRow(new Object[]{3, "332"});
        phones.addRow(new Object[]{3, "333"});
        Phones adapter = new Phones(mActivity);
        adapter.changeCursors(new Cursor[]{people, phones});

        // Positions are asked for out of order (0, 2, 1, then 0 again), so each block must be
        // found whatever row came before.
        assertEquals("Ann: 111 112", text(adapter, 0));
        assertEquals("Cy: 331 332 333", text(adapter, 2));
        assertEquals("Bob: 221", text(adapter, 1));
        assertEquals("Ann: 111 112", text(adapter, 0));
        // Cy, with _id 3, has a block of three phone rows.
        assertEquals(3, adapter.getAuxillaryCursorSpanForPosition(2));
    }

    private static String text(Phones adapter, int position) {
        // A null convertView makes the adapter create a new view each time.
        return ((TextView) adapter.getView(position, null, null)).getText().toString();
    }

    /** A person's name with the phone numbers of their block. */
    private static class Phones extends DualCursorAdapter {
        Phones(Context context) {
            super(context, 0);
        }

        @Override
        public String getComparableColumn() {
            // Rows of the two cursors are matched by their _id values.
            return "_id";
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            return new TextView(context);
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            StringBuilder text = new StringBuilder(cursor.getString(1) + ":");
            // The loop reads from the auxiliary cursor's current row, so it relies on that cursor
            // being at the first row of this person's block.
            Cursor phones = getAuxillaryCursor();
            int span = getAuxillaryCursorSpanForPosition(cursor.getPosition());
            // Reads span rows, moving to the next row after each one.
            for (int i = 0; i < span; i++, phones.moveToNext()) {
                text.append(' ').append(phones.getString(1));
            }
            ((TextView) view).setText(text);
        }
    }
}
