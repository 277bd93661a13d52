package com.jalmetor.mask.credentials;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DialogFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jalmetor.mask.Backend;
import com.jalmetor.mask.MainActivity;
import com.jalmetor.mask.R;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import server.StubServer;

/** Test support for the account screens: views as a user finds them, started screens, and the server's mails. */
final class Screens {

    private Screens() {
    }

    static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    /** The shown view whose text is the given string resource (e.g. a button without an id). */
    static View withText(View root, String text) {
        View found = find(root, text);
        assertNotNull("no view reads \"" + text + "\"", found);
        return found;
    }

    private static View find(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText()) && view.isShown()) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Waits for the activity to start one of the given class for a result (passing over other starts). */
    static ShadowActivity.IntentForResult startedForResult(Activity activity, Class<?> started) {
        ShadowActivity.IntentForResult[] found = new ShadowActivity.IntentForResult[1];
        Backend.waitFor(() -> {
            ShadowActivity.IntentForResult next = shadowOf(activity).getNextStartedActivityForResult();
            if (next != null && next.intent.getComponent() != null
                    && started.getName().equals(next.intent.getComponent().getClassName())) {
                found[0] = next;
            }
            return found[0] != null;
        });
        return found[0];
    }

    /**
     * A prefilled registration that went straight to review: she confirms it, and the login screen
     * that started it opens the main screen, signed in.
     */
    static void confirmReview(Activity login, ShadowActivity.IntentForResult registration) {
        RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class, registration.intent).setup().get();
        Backend.waitFor(() -> register.getFragmentManager().findFragmentByTag("registration_confirmation_dialog") != null);
        DialogFragment review = (DialogFragment) register.getFragmentManager().findFragmentByTag("registration_confirmation_dialog");
        review.getDialog().findViewById(R.id.bttn_positive).performClick();
        Backend.waitFor(register::isFinishing);

        assertEquals(Activity.RESULT_OK, shadowOf(register).getResultCode());
        shadowOf(login).receiveResult(registration.intent, Activity.RESULT_OK, shadowOf(register).getResultIntent());
        assertEquals(MainActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        assertTrue(AccountManager.getInstance().isLoggedIn(true));
    }

    /** The value of "key=value" in the newest mail the server sent to the address. */
    static String mailed(String email, String key) {
        List<Map<String, String>> mails = StubServer.mailsTo(email);
        Matcher m = Pattern.compile(key + "=(\\S+)").matcher(mails.get(mails.size() - 1).get("body"));
        return m.find() ? m.group(1) : null;
    }
}
