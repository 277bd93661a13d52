package com.jalmetor.mask;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The start (`mvn -B test -Pstart`, not part of the default test run): does the host's part.
 * It runs the app from its launcher activity through the real Application class, follows each
 * activity it hands on to, signs in on the login screen as a user made on the replacement
 * server, and writes a PNG of every screen it reaches to target/screens/, then the UI kit's
 * example.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    private final File mScreens = new File("target/screens");

    @Test
    public void start() throws Exception {
        mScreens.mkdirs();
        Backend.tokenFor("demo@example.com", "Demo");

        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        screenshot(splash, "1-splash");
        Backend.waitFor(() -> shadowOf(splash).peekNextStartedActivity() != null);
        Activity login = follow(splash, "2-login");

        ((EditText) login.findViewById(R.id.email)).setText("demo@example.com");
        ((EditText) login.findViewById(R.id.password)).setText(Backend.PASSWORD);
        login.findViewById(R.id.bttn_login).performClick();
        Backend.waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
        Activity main = follow(login, "3-main");
        assertEquals(MainActivity.class, main.getClass());

        // The UI kit's example, in a plain activity, drawn at its full scrolling height.
        Activity kit = Robolectric.buildActivity(Activity.class).setup().get();
        View content = com.jalmetor.library.KitExample.show(kit);
        Backend.waitFor(() -> true);
        content.measure(View.MeasureSpec.makeMeasureSpec(kit.getWindow().getDecorView().getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        content.layout(0, 0, content.getMeasuredWidth(), content.getMeasuredHeight());
        draw(content, "4-kit-example");
    }

    private Activity follow(Activity from, String name) throws Exception {
        Intent next = shadowOf(from).getNextStartedActivity();
        Activity activity = Robolectric.buildActivity(
                Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
        Backend.waitFor(() -> true);
        screenshot(activity, name);
        return activity;
    }

    private void screenshot(Activity activity, String name) throws IOException {
        draw(activity.getWindow().getDecorView(), name);
    }

    private void draw(View root, String name) throws IOException {
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(new File(mScreens, name + ".png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
