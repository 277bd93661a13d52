/*
 * Checks that the main screen's one-time prompts and tooltips appear in sequence, one per launch,
 * and each only once. The test relaunches MainActivity through one shared controller and, on each
 * launch, answers or acknowledges the prompt that launch brings: email verification, find friends,
 * profile traits, the anywhere-messages tooltip, then a video tooltip inside a conversation and a
 * notification tooltip in the drawer. Each tooltip records a shown flag in the app preferences,
 * and acknowledgeTooltip waits on that flag so the next launch sees the updated state. Two
 * preferences are preset so the first-run tour and the location disclaimer do not take a launch's
 * turn.
 */
package com.jalmetor.mask.guide.highlights;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Intent;
import android.os.Looper;
import android.view.Gravity;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import androidx.drawerlayout.widget.DrawerLayout;

import com.jalmetor.mask.Application;
import com.jalmetor.mask.Backend;
import com.jalmetor.mask.MainActivity;
import com.jalmetor.mask.R;
import com.jalmetor.mask.contacts.ContactsTabFragment;
import com.jalmetor.mask.credentials.AccountManager;
import com.jalmetor.mask.credentials.EditProfileActivity;
import com.jalmetor.mask.location.PlaceHelper;

import java.time.Duration;

import org.json.JSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import server.StubServer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FeatureHighlightsTest {
    /**
     * Controller of the currently live main screen; relaunch keeps it so it can tear down the
     * previous screen before building the next one.
     */
    private ActivityController<MainActivity> mMain;

    /** The user comes back to the app: a fresh main screen (each shows at most one highlight). */
    private MainActivity relaunch() {
        if (mMain != null) {
            // Destroying the old screen first keeps two main screens from both reacting to the
            // same prompts and preferences.
            mMain.pause().stop().destroy();
        }
        mMain = Robolectric.buildActivity(MainActivity.class, new Intent()).setup();
        // Runs queued main-looper tasks for up to one second of simulated time, so any delayed
        // prompt of the new launch is posted before the caller looks for it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return mMain.get();
    }

    private static void answerYes(FragmentManager fm, String tag) {
        // Prompts are added asynchronously, so this waits until the dialog fragment with the tag
        // exists before its positive button is clicked.
        Backend.waitFor(() -> fm.findFragmentByTag(tag) != null);
        ((AlertDialog) ((DialogFragment) fm.findFragmentByTag(tag)).getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs the click's follow-up work on the main looper before the caller continues.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for the one-slide tooltip in the fragment, checks its title and taps its button. */
    private static void acknowledgeTooltip(Fragment fragment, int title, String shownFlag) {
        Backend.waitFor(() -> fragment.getChildFragmentManager().findFragmentByTag("highlightable_tooltip_dialog") != null);
        DialogFragment tooltip = (DialogFragment) fragment.getChildFragmentManager().findFragmentByTag("highlightable_tooltip_dialog");
        // A scale of 1 marks the end of the tooltip's entry animation.
        Backend.waitFor(() -> tooltip.getDialog().findViewById(R.id.walkthrough_tooltip).getScaleX() == 1f);
        assertEquals(fragment.getString(title), ((TextView) tooltip.getDialog().findViewById(R.id.title)).getText().toString());
        tooltip.getDialog().findViewById(R.id.bttn_positive).performClick();
        // Waiting for the flag confirms the tap was handled and saved, which the next relaunch
        // depends on.
        Backend.waitFor(() -> Application.get().getPreferences().getBoolean(shownFlag, false));
    }

    @Test
    public void eachHighlightComesOnceInItsTurnWhereItsFeatureIs() throws Exception {
        Backend.signIn("spotlight@example.com", "Spot");
        Application.get().getPreferences().edit().putBoolean("main_tooltip_walkthrough_tour_shown", true)
                .putBoolean("location_access_disclaimer", true).commit();

        // Mail count before the prompt; the wait below expects exactly one more mail after
        // answering yes.
        int mails = StubServer.mailsTo("spotlight@example.com").size();
        answerYes(relaunch().getFragmentManager(), "email_verification_dialog");
        Backend.waitFor(() -> StubServer.mailsTo("spotlight@example.com").size() == mails + 1);

        MainActivity main = relaunch();
        answerYes(main.getFragmentManager(), "FindFriendsDialog");
        Backend.waitFor(() -> main.getFragmentManager().findFragmentById(R.id.middle_container) instanceof ContactsTabFragment);
        // The contacts screen is expected to open on tab index 1.
        assertEquals(1, main.getFragmentManager().findFragmentById(R.id.middle_container).getArguments().getInt("com.jalmetor.mask.EXTRA_SELECTED_TAB"));

        MainActivity third = relaunch();
        answerYes(third.getFragmentManager(), "IncludeEntityTraitsDialog");
        // Answering yes starts the profile editor, which is checked through the shadow's record of
        // started activities.
        assertEquals(EditProfileActivity.class.getName(), shadowOf(third).getNextStartedActivity().getComponent().getClassName());

        MainActivity fourth = relaunch();
        acknowledgeTooltip(fourth.getFragmentManager().findFragmentById(R.id.middle_container), R.string.anywhere_messages, "anywhere_tooltip_shown");

        // A conversation opened from the chatroom's list shows that videos can be sent
        String friend = Backend.tokenFor("friend@example.com", "Friend");
        // Server-side setup as a second user: check in, then open a conversation at place 2 with
        // the signed-in user, so the chatroom list has a channel to open.
        Backend.call("PUT", "api/places/checkin/support", friend, new JSONObject());
        Backend.call("POST", "api/chatrooms/channels/conversation", friend, new JSONObject().put("place_id", 2)
                .put("place_type", "GENERATED_LOCATION").put("recipient_id", AccountManager.getInstance().getEntityId()));
        MainActivity fifth = relaunch();
        ((Toolbar) fifth.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.help, 0);
        shadowOf(Looper.getMainLooper()).idle();
        Fragment chatroom = fifth.getFragmentManager().findFragmentById(R.id.middle_container);
        // The test picks item 2 of the help dialog, then waits for place 2 to be selected and for
        // the channel list to fill.
        shadowOf((AlertDialog) ((DialogFragment) chatroom.getChildFragmentManager().findFragmentByTag("HelpDialog")).getDialog()).clickOnItem(2);
        ListView channels = chatroom.getView().findViewById(android.R.id.list);
        Backend.waitFor(() -> PlaceHelper.getSelectedPlace() != null && PlaceHelper.getSelectedPlace().mPlaceId == 2 && channels.getChildCount() > 0);
        // Gives the list two seconds of looper time to settle before its first row is tapped.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        channels.performItemClick(channels.getChildAt(0), 0, 0);
        Backend.waitFor(() -> chatroom.getChildFragmentManager().findFragmentById(R.id.channel_fragment_container) != null);
        Fragment channel = chatroom.getChildFragmentManager().findFragmentById(R.id.channel_fragment_container);
        Backend.waitFor(() -> channel.getChildFragmentManager().findFragmentById(R.id.message_container) != null);
        // The tooltip lives in the message fragment nested inside the channel fragment, two child
        // fragment managers deep.
        acknowledgeTooltip(channel.getChildFragmentManager().findFragmentById(R.id.message_container), R.string.video_attachments, "send_video_tooltip_shown");

        // Opening the drawer shows where notifications are kept; closing it puts the tooltip away
        DrawerLayout drawer = fifth.findViewById(R.id.drawer);
        // Passing false turns off the drawer animation, so opening and closing take effect at
        // once.
        drawer.openDrawer(Gravity.START, false);
        Fragment panel = fifth.getFragmentManager().findFragmentById(R.id.left_container);
        Backend.waitFor(() -> panel.getChildFragmentManager().findFragmentByTag("highlightable_tooltip_dialog") != null);
        drawer.closeDrawer(Gravity.START, false);
        // Closing the drawer must remove the tooltip, and the shown flag is still expected to be
        // set afterwards.
        Backend.waitFor(() -> panel.getChildFragmentManager().findFragmentByTag("highlightable_tooltip_dialog") == null);
        assertTrue(Application.get().getPreferences().getBoolean("notification_tooltip_shown", false));
    }
}
