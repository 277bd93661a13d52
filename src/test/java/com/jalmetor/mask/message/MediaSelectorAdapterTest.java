/*
 * Checks the ten-item limit and the numbering badges in the media grid. Eleven photos give 13 grid
 * items: the camera tile at 0, the picker tile at 1, then photos at 2 to 12. A long press and nine
 * taps select ten photos. Further picks of a photo or the camera are refused with a toast.
 * Deselecting one renumbers the rest and frees a place for the eleventh photo.
 */
package com.jalmetor.mask.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.widget.GridView;
import android.widget.TextView;

import com.jalmetor.mask.Backend;
import com.jalmetor.mask.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MediaSelectorAdapterTest {

    @Test
    public void tenPicksAreNumberedInOrderAndTheEleventhWaitsForAFreedPlace() throws Exception {
        Media media = Media.host();
        for (int i = 0; i < 11; i++) {
            media.photo("shot" + i + ".png");
        }
        Chat chat = Chat.open("Lobby");
        chat.messaging.getView().findViewById(R.id.bttn_photo).performClick();
        GridView grid = chat.messaging.getView().findViewById(R.id.grid);
        // 13 is 2 tiles plus 11 photos.
        Backend.waitFor(() -> grid.getAdapter().getCount() == 13);

        // A long press starts a multiple selection; taps add the next nine.
        grid.getOnItemLongClickListener().onItemLongClick(grid, null, 2, 0);
        // Positions 3 to 11 add nine photos to the one at 2, so position 11 is tenth.
        for (int position = 3; position < 12; position++) {
            grid.performItemClick(null, position, 0);
        }
        assertEquals(10, chat.messaging.mSelectedAttachments.size());
        assertEquals("10", badge(grid, 11));

        // At ten, neither another picture nor the camera is taken.
        grid.performItemClick(null, 12, 0);
        grid.performItemClick(null, 0, 0);
        assertEquals(chat.main.getString(R.string.you_can_only_select_a_maximum_of_ten_attachments), ShadowToast.getTextOfLatestToast());
        // One toast for the photo at 12 and one for the camera tile at 0.
        assertEquals(2, ShadowToast.shownToastCount());
        assertEquals(10, chat.messaging.mSelectedAttachments.size());

        // Dropping the second closes the gap in the numbers, and the eleventh comes in last.
        grid.performItemClick(null, 3, 0);
        assertEquals("", badge(grid, 3));
        assertEquals("2", badge(grid, 4));
        assertEquals("9", badge(grid, 11));
        grid.performItemClick(null, 12, 0);
        assertEquals("10", badge(grid, 12));
        assertEquals(10, chat.messaging.mSelectedAttachments.size());
        // The camera tap at the limit must not have opened the camera dialog.
        assertNull(chat.messaging.getChildFragmentManager().findFragmentByTag("dialog_open_camera"));
    }

    private static String badge(GridView grid, int position) {
        // Passing no recycled view builds a fresh one, so the badge reflects the current
        // selection.
        return ((TextView) grid.getAdapter().getView(position, null, grid).findViewById(R.id.count)).getText().toString();
    }
}
