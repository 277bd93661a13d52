/*
 * Robolectric tests for the kit's text views and buttons, which set text, then idle the main
 * looper or call the sizing and touch methods directly and check the text, size, drawing or
 * callbacks. TextLog records each text the updating button shows, in order. The padding test scans
 * a drawn bitmap for its first non-transparent column. The link test taps a character inside a
 * detected email address.
 */
package com.jalmetor.library.core.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Layout;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.jalmetor.library.KitExample;
import com.jalmetor.library.R;
import com.jalmetor.library.utils.TextUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The kit's text views and buttons. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TextViewsTest {
    private final Activity mActivity = Robolectric.buildActivity(Activity.class).setup().get();

    /** TypefacedButton passed its default style where an attr belongs, so no button style was applied. */
    @Test
    public void typefacedButtonHasTheKitsButtonStyle() {
        // The kit example's button is checked here for a background, clickability and no all-caps
        // text.
        UpdatableButton button = KitExample.show(mActivity).findViewById(R.id.kit_button);
        assertNotNull(button.getBackground());
        assertTrue(button.isClickable());
        assertFalse(button.isAllCaps());
    }

    @Test
    public void updatableButtonAnimatesPeriodsThenRestoresItsText() {
        UpdatableButton button = KitExample.show(mActivity).findViewById(R.id.kit_button);
        List<String> shown = new ArrayList<>();
        // Logs the text after every change, so each step of the period animation is kept.
        button.addTextChangedListener(new TextLog(shown));
        button.startUpdatingText("Sending");
        // Waits for five ticks, not for a set time, in which a busy machine once showed a sixth.
        for (int i = 0; i < 20 && shown.size() < 5; i++) {
            idle(500);
        }
        // Periods are added one at a time up to three, and the text then returns to the bare word.
        assertEquals(List.of("Sending", "Sending.", "Sending..", "Sending...", "Sending"), shown.subList(0, 5));

        button.stopUpdatingText();
        idle(1000);
        // Stopping brings back the label the button had before it started, "Send" in the kit
        // layout.
        assertEquals("Send", button.getText().toString());

        // A label set while stopped is the one kept by the next start and stop
        button.setText("Send again");
        // A start and stop with no idling in between leaves the label set while stopped.
        button.startUpdatingText("Sending");
        button.stopUpdatingText();
        assertEquals("Send again", button.getText().toString());
    }

    @Test
    public void updatableTextViewKeepsATextSetWhileStopped() {
        UpdatableTextView view = KitExample.show(mActivity).findViewById(R.id.kit_updating_text);
        view.startUpdatingText("Connecting");
        view.stopUpdatingText();
        // The text set after the first stop must survive the second stop rather than be replaced
        // by the label from before the start.
        view.setText("Connected");
        view.stopUpdatingText();
        assertEquals("Connected", view.getText().toString());
    }

    /**
     * A line that fits at the smallest size stays: the ellipsis check read the height measured at
     * the starting size, and so cut a fitting line down to nothing.
     */
    @Test
    public void fontFitShrinksALongLineToFit() {
        FontFitTypefacedTextView view = new FontFitTypefacedTextView(mActivity);
        view.setTextSize(TypedValue.COMPLEX_UNIT_PX, 40);
        String text = "This long line shrinks until it fits";
        view.setText(text);
        // The line's width at 40 px scaled to 14 px, plus 4 px of slack. The assertion below
        // expects shrinking to stop at MIN_TEXT_SIZE with the whole line kept.
        float width = view.getPaint().measureText(text) * 14 / 40 + 4;

        // 40 px of height is enough for one line at the smallest size.
        view.resizeText((int) width, 40);
        assertEquals(FontFitTypefacedTextView.MIN_TEXT_SIZE, view.getPaint().getTextSize(), 0);
        assertEquals(text, view.getText().toString());

        // Two words wider than the box at the smallest size: the first line is kept, with "..."
        view.setText(text + " and more");
        // At 20 px high, the longer text no longer fits and is cut to its first line.
        view.resizeText((int) width, 20);
        // The actual text is the failure message, so a failing run shows what was kept.
        assertTrue(view.getText().toString(), view.getText().toString().matches("This long .*\\.\\.\\."));
    }

    @Test
    public void fontFitDrawsItsTextInsideItsPadding() {
        FontFitTypefacedTextView view = new FontFitTypefacedTextView(mActivity);
        view.setTextSize(TypedValue.COMPLEX_UNIT_PX, 20);
        view.setTextColor(Color.BLACK);
        view.setPadding(60, 0, 0, 0);
        view.setText("Padded");
        ((ViewGroup) mActivity.findViewById(android.R.id.content)).addView(view,
                new FrameLayout.LayoutParams(300, 40));
        idle(0);

        Bitmap bitmap = Bitmap.createBitmap(300, 40, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        // 300 stays as the answer if no pixel was drawn, which fails the range check.
        int left = 300;
        for (int x = 0; x < 300; x++)
            for (int y = 0; y < 40; y++)
                if (bitmap.getPixel(x, y) != 0) left = Math.min(left, x);
        // The first ink must lie within 40 px after the 60 px left padding.
        assertTrue("text starts at " + left, left >= 60 && left < 100);
    }

    @Test
    public void typefacedTextViewLinksTextAndHandsTapsToItsListener() {
        TypefacedTextView view = new TypefacedTextView(mActivity);
        ((ViewGroup) mActivity.findViewById(android.R.id.content)).addView(view,
                new FrameLayout.LayoutParams(300, 100));
        // The second argument turns on link detection, and the email address becomes a mailto
        // link.
        view.setText("Write to team@example.com today", true);
        idle(0);

        TextUtil.LinkRepresentation[] links = view.getLinks();
        assertEquals(1, links.length);
        assertEquals("team@example.com", links[0].mLabel);
        assertEquals("mailto:team@example.com", links[0].mUrl);

        List<String> tapped = new ArrayList<>();
        // Records the tapped URL. The || true makes the listener return true whatever add returns.
        view.setOnLinkClickListener((v, span) -> tapped.add(((android.text.style.URLSpan) span).getURL()) || true);
        Layout layout = view.getLayout();
        // "Write to " is 9 characters, so offset 12 falls on the m of "team", inside the address.
        float x = layout.getPrimaryHorizontal(12) + view.getTotalPaddingLeft();
        // 2 px below the top of the first line, inside its text.
        float y = layout.getLineTop(0) + view.getTotalPaddingTop() + 2;
        long down = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, x, y, 0));
        assertEquals(List.of("mailto:team@example.com"), tapped);
    }

    private static class TextLog implements android.text.TextWatcher {
        private final List<String> mTexts;

        TextLog(List<String> texts) {
            mTexts = texts;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(android.text.Editable s) {
            // Takes a String copy, since the Editable keeps changing.
            mTexts.add(s.toString());
        }
    }

    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}
