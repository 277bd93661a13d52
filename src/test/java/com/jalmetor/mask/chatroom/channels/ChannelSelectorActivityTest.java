/*
 * Shares content from other apps into a channel. Each share intent is resolved through the
 * manifest and sent through a parcel round trip, as between processes, to the channel picker.
 * Tapping a channel starts the main activity with the shared content ready in the message field.
 * The first share, a PNG with a caption, is sent, and between polls the test runs any upload
 * service the app starts, until Bob is served the message with an attachment. The later shares
 * reuse the same main activity through newIntent: a text link, then two images whose first caption
 * lands in the field. A last image share that carries no stream is refused with a toast and opens
 * nothing.
 */
package com.jalmetor.mask.chatroom.channels;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Parcel;
import android.webkit.MimeTypeMap;
import android.widget.ListView;

import com.jalmetor.mask.Backend;
import com.jalmetor.mask.MainActivity;
import com.jalmetor.mask.R;
import com.jalmetor.mask.chatroom.ChatroomFragment;
import com.jalmetor.mask.chatroom.Chatrooms;
import com.jalmetor.mask.database.objects.Channel;
import com.jalmetor.mask.location.PlaceHelper;
import com.jalmetor.mask.net.MultipartFileGeneratorService;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Robolectric neither sends intents across processes nor runs started services on its own, so the
 * two helpers below do both explicitly.
 */
@RunWith(RobolectricTestRunner.class)
public class ChannelSelectorActivityTest {

    /** The intent as another process receives it: written to a parcel and read back with the app's class loader. */
    private static Intent delivered(Intent sent) {
        // Writing to a parcel and reading back gives the activity only what survives marshalling,
        // so it never holds the sender's own objects.
        Parcel parcel = Parcel.obtain();
        sent.writeToParcel(parcel, 0);
        // The read position must go back to 0 after writing, or createFromParcel would read from
        // the end of the data.
        parcel.setDataPosition(0);
        Intent received = Intent.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        // Extras holding the app's own classes can be unparcelled only with the app's class
        // loader.
        received.setExtrasClassLoader(MainActivity.class.getClassLoader());
        return received;
    }

    /** The host starts the upload service the app asks for (the photo becomes an upload file there). */
    private static void runStartedServices() {
        Intent intent;
        // Each recorded service intent is taken from the application shadow and run once through
        // create and startCommand. The loop ends when no intent is left, which also picks up any
        // that a running service starts.
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            Robolectric.buildService(MultipartFileGeneratorService.class, intent).create().startCommand(0, 1);
        }
    }

    @Test
    public void aPhotoSharedFromAnotherAppIsSentToTheChosenChannel() throws Exception {
        Backend.signIn("ada@example.com", "Ada");
        String adaToken = Backend.tokenFor("ada@example.com", "Ada");
        String bob = Chatrooms.otherAtSupport("bob@example.com", "Bob");
        long lobby = Chatrooms.channel(bob, "Lobby", 1, null);
        Backend.call("PUT", "api/places/checkin/support", adaToken, new JSONObject());
        Backend.call("PUT", "api/chatrooms/channels/" + lobby + "/subscriptions", adaToken, new JSONObject());
        Chatrooms.checkIntoSupport();
        Chatrooms.tourSeen();
        // Her phone has her channels from the check-in.
        Backend.waitFor(() -> Channel.getAllChatroomChannelsOfInterestCursor(PlaceHelper.getSelectedPlace(), false).getCount() > 0);

        // Another app shares a photo with a caption; the manifest routes it to the channel picker.
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("png", "image/png");
        // A real 40 by 30 red PNG is written to the app's cache, so the shared file URI points at
        // an image that can be decoded.
        File photo = new File(RuntimeEnvironment.getApplication().getCacheDir(), "photo.png");
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(photo)) {
            // PNG is lossless, so the quality argument of 100 has no effect here.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Intent share = new Intent(Intent.ACTION_SEND).setType("image/png")
                .putExtra(Intent.EXTRA_STREAM, Uri.fromFile(photo)).putExtra(Intent.EXTRA_TEXT, "look at this");
        // Queries the manifest's intent filters; the first handler must be the channel picker, and
        // the intent is then made explicit for that class.
        List<ResolveInfo> handlers = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(share, 0);
        assertEquals(ChannelSelectorActivity.class.getName(), handlers.get(0).activityInfo.name);
        share.setClassName(RuntimeEnvironment.getApplication(), handlers.get(0).activityInfo.name);

        // Tapping Lobby in the picker starts the main activity; that intent is read back from the
        // picker's shadow and parcelled again before the main activity is built with it.
        ChannelSelectorActivity picker = Robolectric.buildActivity(ChannelSelectorActivity.class, delivered(share)).setup().get();
        Chatrooms.tapRow((ListView) picker.findViewById(android.R.id.list), "Lobby");
        Intent next = shadowOf(picker).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());

        // The chatroom opens on the channel with the photo and caption ready; she sends them.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, delivered(next)).setup();
        // The controller is kept so the later shares can reach this same activity through
        // newIntent.
        MainActivity main = controller.get();
        Backend.waitFor(() -> main.getFragmentManager().findFragmentById(R.id.middle_container) instanceof ChatroomFragment);
        ChatroomFragment chatroom = (ChatroomFragment) main.getFragmentManager().findFragmentById(R.id.middle_container);
        Backend.waitFor(() -> chatroom.getChildFragmentManager().findFragmentById(R.id.channel_fragment_container) != null);
        ChannelFragment channel = (ChannelFragment) chatroom.getChildFragmentManager().findFragmentById(R.id.channel_fragment_container);
        // Waits until the send button exists and the caption has been copied into the input, so
        // the photo is attached before the send.
        Backend.waitFor(() -> channel.getView().findViewById(R.id.bttn_send) != null
                && "look at this".contentEquals(((android.widget.TextView) channel.getView().findViewById(R.id.input)).getText()));
        channel.getView().findViewById(R.id.bttn_send).performClick();
        // Each poll first runs any upload service the send started, then reads Lobby as Bob. It
        // succeeds once a message with the caption and a non-null attachment is there.
        Backend.waitFor(() -> {
            runStartedServices();
            JSONArray messages = Backend.call("GET", "api/chatrooms/channels/" + lobby + "/content?update_type=1", bob, null).optJSONArray("messages");
            for (int i = 0; i < messages.length(); i++) {
                if ("look at this".equals(messages.optJSONObject(i).optString("content")) && !messages.optJSONObject(i).isNull("attachment")) {
                    return true;
                }
            }
            return false;
        });

        // With the app open on that channel, she shares a link from another app: it lands in the same message field.
        Intent text = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "https://example.org/read")
                .setClassName(RuntimeEnvironment.getApplication(), ChannelSelectorActivity.class.getName());
        // A text-only share goes through the picker the same way but carries no stream.
        ChannelSelectorActivity again = Robolectric.buildActivity(ChannelSelectorActivity.class, delivered(text)).setup().get();
        Chatrooms.tapRow((ListView) again.findViewById(android.R.id.list), "Lobby");
        // newIntent delivers the picker's intent to the activity already open, so the link must
        // show up in the input of the channel fragment found earlier.
        controller.newIntent(delivered(shadowOf(again).getNextStartedActivity()));
        Backend.waitFor(() -> "https://example.org/read".contentEquals(((android.widget.TextView) channel.getView().findViewById(R.id.input)).getText()));

        // Her gallery shares two photos at once with a caption list: the picker opens and the first caption lands in the message field.
        File second = new File(photo.getParent(), "second.png");
        // A second file copied from the first gives the multiple share two distinct URIs.
        java.nio.file.Files.copy(photo.toPath(), second.toPath());
        Intent several = new Intent(Intent.ACTION_SEND_MULTIPLE).setType("image/png")
                .putParcelableArrayListExtra(Intent.EXTRA_STREAM, new ArrayList<>(List.of(Uri.fromFile(photo), Uri.fromFile(second))))
                .putCharSequenceArrayListExtra(Intent.EXTRA_TEXT, new ArrayList<>(List.of("two from the trip", "second caption")))
                .setClassName(RuntimeEnvironment.getApplication(), ChannelSelectorActivity.class.getName());
        ChannelSelectorActivity multi = Robolectric.buildActivity(ChannelSelectorActivity.class, delivered(several)).setup().get();
        Chatrooms.tapRow((ListView) multi.findViewById(android.R.id.list), "Lobby");
        controller.newIntent(delivered(shadowOf(multi).getNextStartedActivity()));
        // Of the two captions, only the first is expected in the input.
        Backend.waitFor(() -> "two from the trip".contentEquals(((android.widget.TextView) channel.getView().findViewById(R.id.input)).getText()));

        // An app shares an image but hands over no file: the picker says it cannot share that and closes, opening nothing.
        Intent empty = new Intent(Intent.ACTION_SEND).setType("image/png")
                .setClassName(RuntimeEnvironment.getApplication(), ChannelSelectorActivity.class.getName());
        // Empties the queue of started screens that the final null check reads, so intents left
        // over from the earlier pickers cannot fail that check.
        while (shadowOf(again).getNextStartedActivity() != null) {
            // Screens started before this share are not its doing.
        }
        // Only create is run; with no file to share, the picker must finish during creation.
        ChannelSelectorActivity refused = Robolectric.buildActivity(ChannelSelectorActivity.class, delivered(empty)).create().get();
        assertTrue(refused.isFinishing());
        // The refusal shows as the latest toast, which must match the cannot-share string
        // resource.
        assertEquals(refused.getString(R.string.error_content_cannot_be_shared_through_mask), ShadowToast.getTextOfLatestToast());
        // No screen may be started by the refused share.
        assertNull(shadowOf(refused).getNextStartedActivity());
    }
}
