package com.jalmetor.mask.chatroom.menu;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListAdapter;

import com.jalmetor.mask.Backend;
import com.jalmetor.mask.MainActivity;
import com.jalmetor.mask.R;
import com.jalmetor.mask.activities.FragmentContainerChildActivity;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** Test support for the chatroom drawer menu. */
public final class Menus {
    private Menus() {
    }

    /** The drawer menu of the main screen, once it is there. */
    public static ChatroomMenuFragment of(MainActivity main) {
        Backend.waitFor(() -> main.getFragmentManager().findFragmentById(R.id.right_container) instanceof ChatroomMenuFragment
                && main.getFragmentManager().findFragmentById(R.id.right_container).isAdded());
        return (ChatroomMenuFragment) main.getFragmentManager().findFragmentById(R.id.right_container);
    }

    /** The list position of the menu row with the identifier, once the menu shows it. */
    static int position(ChatroomMenuFragment menu, int identifier) {
        int[] position = {-1};
        Backend.waitFor(() -> {
            ListAdapter adapter = menu.mListView.getAdapter();
            for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
                if (adapter.getItem(i) instanceof MenuItem && ((MenuItem) adapter.getItem(i)).mIdentifier == identifier) {
                    position[0] = i;
                    return true;
                }
            }
            return false;
        });
        return position[0];
    }

    /** Whether the menu shows a row with the identifier now. */
    static boolean shows(ChatroomMenuFragment menu, int identifier) {
        ListAdapter adapter = menu.mListView.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItem(i) instanceof MenuItem && ((MenuItem) adapter.getItem(i)).mIdentifier == identifier) {
                return true;
            }
        }
        return false;
    }

    /** Taps the menu row with the identifier. */
    public static void tap(ChatroomMenuFragment menu, int identifier) {
        int position = position(menu, identifier);
        menu.mListView.performItemClick(row(menu, position), position, position);
    }

    /** Taps the main screen's drawer row with the identifier and opens the container screen it starts. */
    public static FragmentContainerChildActivity open(MainActivity main, int identifier) {
        return start(main, identifier).get();
    }

    /** As {@link #open}, with the controller that drives the screen's lifecycle. */
    public static ActivityController<FragmentContainerChildActivity> start(MainActivity main, int identifier) {
        tap(of(main), identifier);
        return Robolectric.buildActivity(FragmentContainerChildActivity.class, shadowOf(main).getNextStartedActivity()).setup();
    }

    /** Taps a button (help, edit, delete) inside the menu row with the identifier. */
    public static void tapButton(ChatroomMenuFragment menu, int identifier, int button) {
        row(menu, position(menu, identifier)).findViewById(button).performClick();
    }

    /** The row on screen at the position, scrolled to. */
    private static View row(ChatroomMenuFragment menu, int position) {
        menu.mListView.setSelection(position);
        Backend.waitFor(() -> position >= menu.mListView.getFirstVisiblePosition() && position <= menu.mListView.getLastVisiblePosition());
        return menu.mListView.getChildAt(position - menu.mListView.getFirstVisiblePosition());
    }

    /** The class name of the next of its own screens the activity started (a fragment's own name for the container screen). */
    static String started(Activity activity) {
        Backend.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        // Permission requests the app makes meanwhile go to the system, not to a screen of its own.
        while (intent.getComponent() == null) {
            intent = shadowOf(activity).getNextStartedActivity();
        }
        return intent.hasExtra("com.jalmetor.EXTRA_IDENTIFIER") ? intent.getStringExtra("com.jalmetor.EXTRA_IDENTIFIER")
                : intent.getComponent().getClassName();
    }
}
