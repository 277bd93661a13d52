package com.jalmetor.library.utils;

import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.URLSpan;
import android.widget.TextView;

import com.jalmetor.library.Application;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

public class TextUtil {

    /**
     * A link's shown text and its target.
     */
    public static class LinkRepresentation {
        public String mLabel;
        public String mUrl;

        public LinkRepresentation(String label, String url) {
            mLabel = label;
            mUrl = url;
        }
    }

    public static class Linkify {
        /**
         * Flag bits past android's Linkify.ALL: 16 links entity mentions (links given as a bare
         * query, opened as the app's profile link), 32 links objects whose link is a full URI
         * (channels).
         */
        private static final int MENTIONS = 16;
        private static final int URIS = 32;

        public interface Linkable {
            String getLinkPrefix();

            String getLinkLabel();

            String toLink();
        }

        /**
         * Spans every occurrence of prefix + label in the text with a URLSpan to the linkable's
         * link. Text already inside a URLSpan is left alone.
         */
        public static void addLinks(TextView textView, int flags, List<Linkable> linkables) {
            if (linkables == null || linkables.isEmpty()) return;
            CharSequence text = textView.getText();
            Spannable spannable = text instanceof Spannable ? (Spannable) text : new SpannableString(text);
            String content = text.toString();
            boolean added = false;
            for (Linkable linkable : linkables) {
                String link = linkable.toLink();
                if (TextUtils.isEmpty(link) || TextUtils.isEmpty(linkable.getLinkLabel())) continue;
                boolean isUri = link.contains("://");
                if ((flags & (isUri ? URIS : MENTIONS)) == 0) continue;
                if (!isUri) link = Application.get().getAppProtocol() + "profile?" + link;
                String target = linkable.getLinkPrefix() + linkable.getLinkLabel();
                for (int start = content.indexOf(target); start >= 0;
                     start = content.indexOf(target, start + target.length())) {
                    int end = start + target.length();
                    if (spannable.getSpans(start, end, URLSpan.class).length == 0) {
                        spannable.setSpan(new URLSpan(link), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        added = true;
                    }
                }
            }
            if (added && spannable != text) textView.setText(spannable);
        }
    }

    public static class Patterns {
        /**
         * Matches any of the given labels literally and case-sensitively, longest first so that a
         * label is not cut short by another that starts it. Null when there are none.
         */
        public static Pattern generateMentionPattern(Set<String> labels) {
            if (labels == null || labels.isEmpty()) return null;
            List<String> sorted = new ArrayList<>(labels);
            sorted.sort((a, b) -> b.length() - a.length());
            StringBuilder regex = new StringBuilder();
            for (String label : sorted) {
                if (regex.length() > 0) regex.append('|');
                regex.append(Pattern.quote(label));
            }
            return Pattern.compile(regex.toString());
        }
    }
}
