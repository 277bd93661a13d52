/*
 * Checks that the container activity reads a fragment class name from its launch intent, shows
 * that fragment in R.id.container and takes its title from it, and builds a new fragment of that
 * class when the activity is recreated. The same intent is then reused with an empty saved-state
 * bundle, covering the path where state is restored but holds no fragment, so the activity has to
 * add the fragment itself.
 */
package com.jalmetor.mask.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;

import com.jalmetor.mask.Application;
import com.jalmetor.mask.Backend;
import com.jalmetor.mask.R;
import com.jalmetor.mask.chatroom.channels.MyChannelsFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class FragmentContainerChildActivityTest {

    @Test
    public void hostsTheFragmentItIsGivenAndRestoresIt() {
        Backend.signIn("hedy@example.com", "Hedy");
        // As the chatroom menu's "My channels" entry starts it.
        Intent intent = new Intent(Application.get(), FragmentContainerChildActivity.class)
                .putExtra("com.jalmetor.EXTRA_IDENTIFIER", MyChannelsFragment.class.getName());

        ActivityController<FragmentContainerChildActivity> controller = Robolectric.buildActivity(FragmentContainerChildActivity.class, intent).setup();
        Fragment hosted = controller.get().getFragmentManager().findFragmentById(R.id.container);
        assertTrue(hosted instanceof MyChannelsFragment);
        assertTrue(hosted.getView().isShown());
        // The activity's title has to match the channels screen's title string, which ties the
        // title to the fragment that was hosted.
        assertEquals(Application.get().getString(R.string.my_channels_title), controller.get().getTitle().toString());

        // recreate() saves state, destroys the activity and builds a new instance; assertNotSame
        // shows the restored fragment is a new object rather than the old one carried over.
        controller.recreate();
        Fragment restored = controller.get().getFragmentManager().findFragmentById(R.id.container);
        assertTrue(restored instanceof MyChannelsFragment);
        assertNotSame(hosted, restored);

        // A saved state that brought no fragment back: the given fragment is hosted afresh.
        FragmentContainerChildActivity fresh = Robolectric.buildActivity(FragmentContainerChildActivity.class, intent).setup(new Bundle()).get();
        // An empty Bundle passed to setup() counts as saved state, so this reaches the restore
        // branch with nothing to restore.
        assertTrue(fresh.getFragmentManager().findFragmentById(R.id.container) instanceof MyChannelsFragment);
    }
}
