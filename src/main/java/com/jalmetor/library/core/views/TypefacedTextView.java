package com.jalmetor.library.core.views;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.Selection;
import android.text.Spannable;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.text.util.Linkify;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.TextView;
import android.widget.Toast;

import com.jalmetor.library.R;
import com.jalmetor.library.utils.TextUtil;

import java.util.List;

/**
 * TextView that loads its font from the app's "font/" assets and can turn URLs, emails and phone
 * numbers into underline-free links whose taps it handles itself.
 */
public class TypefacedTextView extends TextView {

    /**
     * Defaults that stay in effect when the XML attributes are absent.
     */
    String mTtfName = "pt_sans_regular.ttf";
    int mTextStyle = Typeface.NORMAL;
    final int mDefaultLinkColor = Color.parseColor("#3399ff");

    private OnLinkClickListener mLinkClickListener;

    public TypefacedTextView(Context context) {
        super(context);
        init();
    }

    public TypefacedTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs,
                R.styleable.Milu);

        final int N = a.getIndexCount();
        for (int i = 0; i < N; ++i) {
            int attr = a.getIndex(i);

            if (attr == R.styleable.Milu_ttf_name) {
                mTtfName = a.getString(attr);
            } else if (attr == R.styleable.Milu_textStyle) {
                mTextStyle = a.getInteger(attr, Typeface.NORMAL);
            }
        }

        a.recycle();
        // Any name that is null or does not start with "pt_sans_" falls back to the regular face,
        // so only that family is loaded.
        mTtfName = mTtfName != null && mTtfName.startsWith("pt_sans_") ? mTtfName : "pt_sans_regular.ttf";
        init();
    }

    private void init(){
        setTypeface(Typeface.createFromAsset(getContext().getAssets(),
                "font/" + mTtfName), mTextStyle);
    }

    /**
     * Uses the current mTextStyle and does not change mTtfName, so a later init() would load the
     * XML or default font again.
     */
    public void setTypeface(String ttfName){
        setTypeface(Typeface.createFromAsset(getContext().getAssets(),
                "font/" + ttfName), mTextStyle);
    }

    /**
     * Sets plain text to the TextView, optionally linkifying it
     * 
     * @param text text to set
     * @param linkify whether or not to linkify the text
     */
    public void setText(CharSequence text, boolean linkify) {
        setText(text, linkify, mDefaultLinkColor);
    }

    /**
     * Sets plain text to the TextView. optionally sets Linkified option
     *
     * @param text text to set
     * @param linkify whether or not to linkify the text
     * @param linkables list of linkable elements to parse the string against
     */
    public void setText(CharSequence text, boolean linkify, List<TextUtil.Linkify.Linkable> linkables) {
        setText(text, linkify, mDefaultLinkColor, linkables);
    }

    /**
     * Sets plain text to the TextView, optionally sets Linkified text
     *
     * @param text text to set
     * @param linkify whether or not to linkify the text
     * @param linkColor color to set links to
     */
    public void setText(CharSequence text, boolean linkify, int linkColor) {
        setText(text, linkify, linkColor, null);
    }

    /**
     * Sets plain text to the TextView. optionally sets Linkified option
     *
     * @param text text to set
     * @param linkify whether or not to linkify the text
     * @param linkColor color to set links to
     * @param linkables list of linkable elements to parse the string against
     */
    public void setText(CharSequence text, boolean linkify, int linkColor, List<TextUtil.Linkify.Linkable> linkables) {
        setText(text);
        if (linkify) {
            // Linkify and setMovementMethod can change focusability, so it is captured here and
            // restored at the end.
            boolean isFocusable = isFocusable();
            Linkify.addLinks(this, Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES | Linkify.PHONE_NUMBERS);
            TextUtil.Linkify.addLinks(this, 48, linkables);
            setLinkTextColor(linkColor);
            // Must run after both addLinks calls so every URLSpan they created gets its underline
            // removed.
            modifyLinkAppearance();
            // Taps on links are handled by onTouchEvent below, not by a movement method.
            setMovementMethod(null);
            setFocusable(isFocusable);
        }
    }

    /**
     * 
     * Returns the number of links that are currently in the TextView
     * 
     * should only be called after setText(text, true) has been called
     * 
     * @return the number of links in the TextView text
     */
    public int getLinkCount() {
        // Returns 0 when the text holds no spans, as with text set without linkify.
        if (getText() instanceof Spannable) {
            Spannable s = (Spannable) getText();
            URLSpan[] spans = s.getSpans(0, s.length(), URLSpan.class);
            return spans.length;
        }
        return 0;
    }

    /**
     * Returns an array of text/url pairs representing all of the links in the TextView text
     * 
     * should only be called after setText(text, true) has been called
     * 
     * @return links contained in the TextView
     */
    public TextUtil.LinkRepresentation[] getLinks() {

        if (getText() instanceof Spannable) {
            Spannable s = (Spannable) getText();
            URLSpan[] spans = s.getSpans(0, s.length(), URLSpan.class);
            TextUtil.LinkRepresentation[] representations = new TextUtil.LinkRepresentation[spans.length];

            for (int i = 0, size = spans.length; i < size; i++) {
                URLSpan span = spans[i];
                int start = s.getSpanStart(span);
                int end = s.getSpanEnd(span);
                representations[i] = new TextUtil.LinkRepresentation(getText().subSequence(start, end).toString(), span.getURL());
            }

            return representations;
        }

        // Empty array rather than null when there are no spans.
        return new TextUtil.LinkRepresentation[0];
    }

    public void setOnLinkClickListener(OnLinkClickListener listener){
        mLinkClickListener = listener;
    }

    public interface OnLinkClickListener{
        boolean onLinkClick(TextView view, ClickableSpan span);
    }

    /**
     * Only ACTION_DOWN and ACTION_UP over a ClickableSpan are consumed; everything else goes to
     * TextView.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        CharSequence text = getText();
        if (text instanceof Spanned) {
            Spanned spText = (Spanned) text;

            int action = event.getAction();

            if (action != MotionEvent.ACTION_UP
                    && action != MotionEvent.ACTION_DOWN) {
                return super.onTouchEvent(event);
            }

            int x = (int) event.getX();
            int y = (int) event.getY();

            // Converts view coordinates to layout coordinates: remove padding, then add the scroll
            // offset.
            x -= getTotalPaddingLeft();
            y -= getTotalPaddingTop();

            x += getScrollX();
            y += getScrollY();

            Layout layout = getLayout();
            int line = layout.getLineForVertical(y);
            int off = layout.getOffsetForHorizontal(line, x);

            // A zero-width range returns the spans covering the touched character; only the first
            // one is used.
            ClickableSpan[] links = spText.getSpans(off, off,
                    ClickableSpan.class);

            if (links.length != 0) {
                if (action == MotionEvent.ACTION_UP) {
                    // A listener returning true replaces the default click; null or false opens
                    // the link.
                    if(mLinkClickListener == null || !mLinkClickListener.onLinkClick(this, links[0])){
                        performSafeClick(links[0]);
                    }
                } else if (action == MotionEvent.ACTION_DOWN) {
                    // On press the link's range is selected, which highlights it.
                    if (text instanceof Spannable) {
                        Spannable spanText = (Spannable) text;
                        Selection.setSelection(spanText,
                                spText.getSpanStart(links[0]),
                                spText.getSpanEnd(links[0]));
                    }
                }

                // Consuming ACTION_DOWN is what makes the matching ACTION_UP arrive here.
                return true;
            }

        }

        return super.onTouchEvent(event);
    }

    private void modifyLinkAppearance() {
        if (getText() instanceof Spannable) {
            Spannable s = (Spannable) getText();

            URLSpan[] spans = s.getSpans(0, s.length(), URLSpan.class);

            for (URLSpan span : spans) {
                stripLinkUnderlines(s, span);
            }

            // Setting the text again makes the view redraw with the replaced spans.
            setText(s);
        }
    }

    private void stripLinkUnderlines(Spannable spannable, URLSpan span) {
        int start = spannable.getSpanStart(span);
        int end = spannable.getSpanEnd(span);

        spannable.removeSpan(span);

        // Keeps the same URL and range, so only the drawing of the link changes.
        span = new URLSpanNoUnderline(span.getURL());

        spannable.setSpan(span, start, end, 0);
    }

    /**
     * URLSpan that keeps the link color but draws no underline.
     */
    public static class URLSpanNoUnderline extends URLSpan {
        public URLSpanNoUnderline(String url) {
            super(url);
        }

        @Override
        public void updateDrawState(TextPaint paint) {
            super.updateDrawState(paint);
            // Must come after super, which turns the underline on.
            paint.setUnderlineText(false);
        }
    }

    /**
     * Opening a link with no app to handle it throws ActivityNotFoundException; a toast is shown
     * instead of crashing.
     */
    private void performSafeClick(ClickableSpan span){
        // Catch activity exceptions to avoid crash
        try{
            span.onClick(this);
        } catch (ActivityNotFoundException anfe){
            Toast.makeText(getContext(), R.string.error_could_not_open_link, Toast.LENGTH_LONG).show();
        }
    }
}
