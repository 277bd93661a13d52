/*
 * Checks that the profile editor loads the stored profile and, on save, sends only the fields the
 * user edited. The server's phone number is set first, and the test waits for the editor to show
 * it. While the editor is open, another change to the last name goes straight to the server. The
 * test then edits the first name, picks an expertise through the selector fragment, and saves from
 * the menu. The server afterwards must hold the edits plus the untouched last name and phone
 * number.
 */
package com.jalmetor.mask.credentials;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.jalmetor.mask.Backend;
import com.jalmetor.mask.R;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class EditProfileTest {

    @Test
    public void theEditorLoadsTheProfileAndSavesOnlyWhatWasChanged() throws Exception {
        // The expertise list lays itself out again on every frame (its sticky header asks for a
        // layout from the scroll callback that layout calls), so frames run only as the clock moves.
        ShadowChoreographer.setPaused(true);
        long id = Backend.signIn("eve@example.com", "Eve");
        String token = AccountManager.getInstance().getJsonWebToken();
        // The number as registration stores it (E.164).
        Backend.call("POST", "api/entities/" + id + "/profile", token, new JSONObject().put("phone_number", "+16502530000"));

        EditProfileActivity editor = Robolectric.buildActivity(EditProfileActivity.class).setup().get();
        TextView phone = editor.findViewById(R.id.phone);
        // Polling waits for the asynchronous profile load. "+16502530000" is split into "+1" in
        // the country-code field and "6502530000" in the phone field.
        Backend.waitFor(() -> "6502530000".equals(phone.getText().toString()));
        assertEquals("+1", ((TextView) editor.findViewById(R.id.country_code)).getText().toString());

        // Meanwhile another device changes the last name; the editor must not send it back.
        Backend.call("POST", "api/entities/" + id + "/profile", token, new JSONObject().put("last_name", "Elsewhere"));

        Screens.type(editor, R.id.first_name, "Evie");
        editor.findViewById(R.id.expertise_row).performClick();
        // The selector fragment, its list and at least one group must exist before the list can be
        // used, since the groups arrive from the server.
        Backend.waitFor(() -> editor.getFragmentManager().findFragmentById(R.id.expertise_container) instanceof ExpertiseSelectorFragment
                && editor.findViewById(android.R.id.list) instanceof ExpandableListView
                && ((ExpandableListView) editor.findViewById(android.R.id.list)).getExpandableListAdapter().getGroupCount() > 0);
        ExpandableListView expertises = editor.findViewById(android.R.id.list);
        // Group 0 is expanded so that its children get flat positions. getFlatListPosition
        // converts the packed (group 0, child 0) into the flat index that performItemClick takes:
        // header at 0, first child at 1.
        expertises.expandGroup(0);
        int data = expertises.getFlatListPosition(ExpandableListView.getPackedPositionForChild(0, 0));
        expertises.performItemClick(null, data, 0);
        // After a pick, the selector fragment is removed and the editor fragment is shown again.
        Backend.waitFor(() -> editor.getFragmentManager().findFragmentById(R.id.expertise_container) == null
                && !editor.getFragmentManager().findFragmentById(R.id.editor_container).isHidden());
        assertEquals("Data", ((TextView) editor.findViewById(R.id.expertise)).getText().toString());

        // clickMenuItem returns true only if the activity handled the save item.
        assertTrue(shadowOf(editor).clickMenuItem(R.id.save));
        Backend.waitFor(editor::isFinishing);
        assertEquals(editor.getString(R.string.profile_changes_saved), ShadowToast.getTextOfLatestToast());
        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());

        JSONObject me = Backend.call("GET", "api/me", token, null).getJSONObject("entity");
        assertEquals("Evie", me.getString("first_name"));
        // The first child of group 0 is the one shown as "Data", and its id is expected to be
        // saved as 3.
        assertEquals(3, me.getInt("expertise_id"));
        // "Elsewhere" surviving shows the editor did not send back the last name it had loaded.
        assertEquals("Elsewhere", me.getString("last_name"));
        assertEquals("+16502530000", me.getString("phone_number"));
    }
}
