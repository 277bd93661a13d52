/*
 * Shows DatePickerFragment and SimpleDialogFragment on Robolectric activities and checks that
 * their listeners hear exactly the expected events. Each test shows a fragment through the
 * activity's fragment manager and idles the main looper before calling getDialog, so the dialog
 * exists by then. Results are collected in lists and compared in order, which also proves that no
 * extra callback fired.
 */
package com.jalmetor.library.core.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;

import com.jalmetor.library.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DialogFragmentsTest {
    /**
     * JUnit makes a new test instance for each method, so each test gets a fresh activity.
     */
    private final Activity mActivity = Robolectric.buildActivity(Activity.class).setup().get();

    @Test
    public void datePickerFragmentReportsTheDateOnOk() {
        DatePickerFragment fragment = new DatePickerFragment();
        // Month constants are zero-based, so this is 14 March 2023, which the picker must show.
        fragment.setInitialTime(new GregorianCalendar(2023, Calendar.MARCH, 14).getTimeInMillis());
        List<String> set = new ArrayList<>();
        // The listener gets a zero-based month, hence the +1 in the recorded string.
        fragment.setOnDateSetListener((view, year, month, day) -> set.add(year + "-" + (month + 1) + "-" + day));
        fragment.show(mActivity.getFragmentManager(), "date");
        ShadowLooper.idleMainLooper();

        DatePickerDialog dialog = (DatePickerDialog) fragment.getDialog();
        assertEquals(2023, dialog.getDatePicker().getYear());
        assertEquals(14, dialog.getDatePicker().getDayOfMonth());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        // Cancel must report nothing, so the list stays empty.
        assertEquals(List.of(), set);

        // The same fragment is shown again after the negative button closed it.
        fragment.show(mActivity.getFragmentManager(), "date");
        ShadowLooper.idleMainLooper();
        // JULY is 6, so after the +1 the listener records "2024-7-4".
        fragment.updateDate(2024, Calendar.JULY, 4);
        ((DatePickerDialog) fragment.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(List.of("2024-7-4"), set);
    }

    @Test
    public void simpleDialogFragmentShowsItsItemsAndTellsOfACancel() {
        List<String> heard = new ArrayList<>();
        SimpleDialogFragment items = new SimpleDialogFragment();
        items.setTitle("Tell a friend");
        items.setItems(R.array.tell_friend, (dialog, which) -> heard.add("item " + which));
        items.show(mActivity.getFragmentManager(), "items");
        ShadowLooper.idleMainLooper();

        AlertDialog dialog = (AlertDialog) items.getDialog();
        String[] names = mActivity.getResources().getStringArray(R.array.tell_friend);
        assertEquals(names.length, dialog.getListView().getAdapter().getCount());
        assertEquals(names[1], dialog.getListView().getAdapter().getItem(1));
        // Clicking position 1 must reach the item listener with which equal to 1.
        dialog.getListView().performItemClick(null, 1, 1);

        SimpleDialogFragment question = new SimpleDialogFragment();
        question.setTitleAndMessage("Leave?", "Your changes are lost.");
        question.setPositiveButton(android.R.string.ok, (d, which) -> heard.add("ok"));
        question.setOnCancelListener(d -> heard.add("cancelled"));
        question.show(mActivity.getFragmentManager(), "question");
        ShadowLooper.idleMainLooper();
        // Cancelling calls only the cancel listener; the positive listener never runs, so "ok"
        // must not appear.
        question.getDialog().cancel();
        ShadowLooper.idleMainLooper();

        assertEquals(List.of("item 1", "cancelled"), heard);
    }

    @Test
    public void simpleDialogFragmentRebuiltWithoutItsListenersIsClosed() {
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup();
        SimpleDialogFragment question = new SimpleDialogFragment();
        question.setTitleAndMessage("Leave?", "Your changes are lost.");
        question.setPositiveButton(android.R.string.ok, (dialog, which) -> { });
        question.show(controller.get().getFragmentManager(), "question");
        ShadowLooper.idleMainLooper();

        // Recreating destroys the activity and builds a new one; the checks look up the tag in the
        // new activity's fragment manager.
        controller.recreate();
        ShadowLooper.idleMainLooper();
        assertNull(controller.get().getFragmentManager().findFragmentByTag("question"));
        // The dialog shown most recently, the question's, must no longer be showing.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }
}
