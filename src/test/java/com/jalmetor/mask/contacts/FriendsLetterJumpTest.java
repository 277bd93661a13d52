/*
 * Robolectric test of the alphabet index beside the friends grid. Ann sends a request to Pia that
 * stays pending and to twenty friends who each accept, then her app fetches contacts and the grid
 * is opened. The test finds the AlphabetIndexer and its letter H and sends a touch-down at that
 * letter's centre. It then waits until Hal is the first fully visible tile. The find helpers
 * search the view tree depth-first, checking each view before its children.
 */
package com.jalmetor.mask.contacts;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import com.jalmetor.library.core.views.AlphabetIndexer;
import com.jalmetor.mask.Application;
import com.jalmetor.mask.Backend;
import com.jalmetor.mask.R;
import com.jalmetor.mask.activities.FragmentContainerChildActivity;
import com.jalmetor.mask.credentials.AccountManager;
import com.jalmetor.mask.net.ContactRetrofitClient;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;



/** Touching a letter scrolls the friends grid to the first friend with it, past the add tile and a pending request. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FriendsLetterJumpTest {
    /**
     * Names in order, one per letter from A to T, so Hal is the eighth friend.
     */
    private static final String[] NAMES = {"Abe", "Ben", "Cal", "Dan", "Eve", "Fay", "Gus", "Hal", "Ian", "Jon",
            "Kim", "Lee", "Max", "Ned", "Oli", "Pat", "Quin", "Ray", "Sam", "Tom"};

    @Test
    public void aLetterBringsItsFirstFriendToTheTop() throws Exception {
        long annId = Backend.signIn("ann@example.com", "Ann");
        String ann = AccountManager.getInstance().getJsonWebToken();
        Backend.verify("ann@example.com");
        // Pia's request is never answered, so she stays a pending row ahead of the friends.
        request(ann, "pia@example.com", "Pia");
        for (String name : NAMES) {
            String email = name.toLowerCase() + "@example.com";
            request(ann, email, name);
            // Each friend, acting with their own token, accepts the request addressed to Ann's id.
            Backend.call("PUT", "api/contacts/relationships/" + annId + "/responses", Backend.tokenFor(email, name),
                    new JSONObject().put("response", true));
        }
        Backend.await(handler -> ContactRetrofitClient.getInstance().fetchContacts(handler));

        Intent intent = new Intent(Application.get(), FragmentContainerChildActivity.class)
                .putExtra("com.jalmetor.EXTRA_IDENTIFIER", ContactsViewerFragment.class.getName());
        FragmentContainerChildActivity activity = Robolectric.buildActivity(FragmentContainerChildActivity.class, intent).setup().get();
        GridView grid = activity.findViewById(R.id.grid);
        // Twenty-two items: the add tile, Pia and the twenty friends.
        Backend.waitFor(() -> grid.getCount() == NAMES.length + 2 && grid.getChildCount() > 0);

        AlphabetIndexer indexer = find(activity.findViewById(R.id.alpha_indexer), AlphabetIndexer.class);
        TextView letter = findLetter(indexer, "H");
        // Touch coordinates are relative to the view that receives the event, so the letter's
        // window position minus the indexer's, plus half the letter's size, gives its centre. For
        // example, a 20 by 30 letter at (1000, 600) in an indexer at (990, 200) is touched at (20,
        // 415).
        int[] at = new int[2], origin = new int[2];
        letter.getLocationInWindow(at);
        indexer.getLocationInWindow(origin);
        long now = SystemClock.uptimeMillis();
        indexer.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN,
                at[0] - origin[0] + letter.getWidth() / 2f, at[1] - origin[1] + letter.getHeight() / 2f, 0));

        // The add tile and Pia's request come first, so Hal (the eighth friend) is at grid position 9.
        Backend.waitFor(() -> topPosition(grid) == 9);
        // Grid children are numbered from the first visible position, so position 9 is child 9
        // minus that position.
        TextView name = grid.getChildAt(9 - grid.getFirstVisiblePosition()).findViewById(R.id.name);
        // Only the lower-cased first word is compared, so casing and any surname do not matter.
        assertEquals("hal", name.getText().toString().toLowerCase().split(" ")[0]);
    }

    /** The grid position of the first tile wholly in view. */
    private static int topPosition(GridView grid) {
        // Children whose top is above 0 are partly scrolled off and are skipped, but never the
        // last one. For example, with the first visible position at 8, child 0's top at -40 and
        // child 1's at 120, the result is 9.
        int i = 0;
        while (i < grid.getChildCount() - 1 && grid.getChildAt(i).getTop() < 0) {
            i++;
        }
        return grid.getFirstVisiblePosition() + i;
    }

    /** Ann's friend request to a new account; returns its id. */
    private static long request(String ann, String email, String name) throws Exception {
        // tokenFor only creates the account; Ann finds its id by e-mail and posts the request to
        // that id, with the same id in the body.
        Backend.tokenFor(email, name);
        long id = Backend.call("GET", "api/contacts/search?type=2&contact_info=" + email, ann, null).getJSONObject("contact").getLong("id");
        Backend.call("POST", "api/contacts/relationships/" + id, ann, new JSONObject().put("id", id));
        return id;
    }

    /**
     * Checks the view itself, then each child in order, returning the first match found or null.
     */
    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * Matches only a TextView whose text equals the letter exactly, in the same depth-first order
     * as find.
     */
    private static TextView findLetter(View view, String letter) {
        if (view instanceof TextView && letter.contentEquals(((TextView) view).getText())) {
            return (TextView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            TextView found = findLetter(((ViewGroup) view).getChildAt(i), letter);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
