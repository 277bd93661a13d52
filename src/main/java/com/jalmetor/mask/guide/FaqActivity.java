/*
 * Builds a fixed list of ten question-and-answer pairs from string resources, styles them with
 * spans, and shows them in a multiple-choice ListView through FaqAdapter. Each
 * create...QuestionAndAnswer method formats its question the same way and then decorates its
 * answer, using addLink for tappable text and addIconToAnswer for an inline theme icon. Tapping a
 * row makes handleRowClick animate that row's answer container open or closed. The list's checked
 * state records which rows are expanded: ListView toggles it on each click, and FaqAdapter reads
 * it to restore expansion and icon rotation when rows are rebound.
 */
package com.jalmetor.mask.guide;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.DynamicDrawableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.jalmetor.library.core.views.TypefacedTextView;
import com.jalmetor.library.utils.Util;
import com.jalmetor.mask.Constants;
import com.jalmetor.mask.R;
import com.jalmetor.mask.ThemeManager;
import com.jalmetor.mask.activities.ChildActivity;
import com.jalmetor.mask.location.dashboard.PlaceRequesterActivity;

import java.util.ArrayList;
import java.util.List;

public class FaqActivity extends ChildActivity {
  /**
   * Found in the content layout. Its width bounds the answer measurement, and setSelection scrolls
   * it when the last row expands.
   */
  ListView mListView;
  /**
   * Holds the ten FAQ pairs. Its count identifies the last row in handleRowClick.
   */
  FaqAdapter mAdapter;


  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // The layout must contain a ListView with id android.R.id.list, or configureListView fails on
    // a null view or on the cast.
    setContentView(R.layout.list_with_toolbar);

    configureListView();
  }


  private void configureListView() {
    mListView = (ListView) findViewById(android.R.id.list);
    // Multiple choice lets any number of rows stay checked at once. Several answers can then be
    // open together, and each row's checked flag tells the adapter whether to draw that row
    // expanded.
    mListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
    // The clicked view carries the ViewHolder tag that FaqAdapter sets, and handleRowClick depends
    // on it.
    mListView.setOnItemClickListener((a, v, position, id) ->
        handleRowClick(v, position));
    createListViewContentAndPopulate();
  }


  private void createListViewContentAndPopulate() {
    String q = getString(R.string.question_mark);
    RelativeSizeSpan bigSpan = new RelativeSizeSpan(1.5f);
    StyleSpan bold = new StyleSpan(Typeface.BOLD);

    // The order of adds fixes the row positions. The last entry becomes the row that
    // handleRowClick keeps scrolled into view while it expands.
    List<Pair<CharSequence, CharSequence>> faqItems = new ArrayList<>();

    // The same bigSpan and bold instances are passed to every builder and set on each question.
    faqItems.add(createMaskAccessLocationQuestionAndAnswer(q, bigSpan, bold));
    faqItems.add(createGPSIconQuestionAndAnswer(q, bigSpan, bold));
    faqItems.add(createWhatCanUsersSeeQuestionAndAnswer(q, bigSpan, bold));
    faqItems.add(createHowToRevealQuestionAndAnswer(q, bigSpan, bold));
    faqItems.add(createSendPrivateMessageQuestionAndAnswer(q, bigSpan, bold));
    faqItems.add(createLimitMessageQuestionAndAnswer(q, bigSpan, bold));
    faqItems.add(createGenderNotSeenQuestionAndAnswer(q, bigSpan, bold));
    faqItems.add(createRemoveFriendQuestionAndAnswer(q, bigSpan, bold));
    faqItems.add(createBlockUserQuestionAndAnswer(q, bigSpan, bold));
    faqItems.add(createCreateChatroomQuestionAndAnswer(q, bigSpan, bold));

    mAdapter = new FaqAdapter(this, faqItems);
    mListView.setAdapter(mAdapter);
  }


  private Pair<CharSequence, CharSequence> createMaskAccessLocationQuestionAndAnswer(String q, RelativeSizeSpan bigSpan, StyleSpan bold) {
    String base = getString(R.string.faq_mask_access_location_question);
    // Appends q only when base does not already end with "?". A SpannableString is enough here
    // because the text is never edited after styling.
    SpannableString question = new SpannableString(getString(R.string.capitalized_q_colon, base)
        + ((base.endsWith("?"))? "" : q));
    // Enlarges the first two characters by 1.5x and bolds them. The formatted question must be at
    // least two characters long, or setSpan throws.
    question.setSpan(bigSpan, 0, 2, 0);
    question.setSpan(bold, 0, 2, 0);
    // A fresh StyleSpan bolds just the last character. Reusing bold would not work, because
    // setting a span object that is already attached to the same text moves its range instead of
    // adding a second one.
    question.setSpan(new StyleSpan(Typeface.BOLD), question.length() - 1, question.length(), 0);
    String answer = getString(R.string.faq_mask_access_location_answer);
    return Pair.create(question, answer);
  }


  private Pair<CharSequence, CharSequence> createGPSIconQuestionAndAnswer(String q, RelativeSizeSpan bigSpan, StyleSpan bold) {
    String base = getString(R.string.faq_mask_gps_icon_question);
    SpannableString question = new SpannableString(getString(R.string.capitalized_q_colon, base)
        + ((base.endsWith("?"))? "" : q));
    question.setSpan(bigSpan, 0, 2, 0);
    question.setSpan(bold, 0, 2, 0);
    question.setSpan(new StyleSpan(Typeface.BOLD), question.length() - 1, question.length(), 0);
    String base2 = getString(R.string.faq_mask_gps_icon_answer);
    SpannableString answer = new SpannableString(base2);
    String linkText = getString(R.string.link);
    // Links the first occurrence of the link string, searching from index 0, to the
    // location-settings callback URI. If the answer lacks that text, it stays unstyled.
    addLink(answer, linkText, 0, Constants.CALLBACK_URI_PHONE_LOCATION_MODE_SETTINGS);
    return Pair.create(question, answer);
  }


  private Pair<CharSequence, CharSequence> createWhatCanUsersSeeQuestionAndAnswer(String q, RelativeSizeSpan bigSpan, StyleSpan bold) {
    String base = getString(R.string.faq_what_can_users_see_question);
    SpannableString question = new SpannableString(getString(R.string.capitalized_q_colon, base)
        + ((base.endsWith("?"))? "" : q));
    question.setSpan(bigSpan, 0, 2, 0);
    question.setSpan(bold, 0, 2, 0);
    question.setSpan(new StyleSpan(Typeface.BOLD), question.length() - 1, question.length(), 0);
    String answer = getString(R.string.faq_what_can_users_see_answer);
    return Pair.create(question, answer);
  }


  private Pair<CharSequence, CharSequence> createHowToRevealQuestionAndAnswer(String q, RelativeSizeSpan bigSpan, StyleSpan bold) {
    String base = getString(R.string.faq_how_to_reveal_question);
    SpannableString question = new SpannableString(getString(R.string.capitalized_q_colon, base)
        + ((base.endsWith("?"))? "" : q));
    question.setSpan(bigSpan, 0, 2, 0);
    question.setSpan(bold, 0, 2, 0);
    question.setSpan(new StyleSpan(Typeface.BOLD), question.length() - 1, question.length(), 0);
    String base2 = getString(R.string.faq_how_to_reveal_answer);
    // A SpannableStringBuilder is needed because addIconToAnswer inserts characters, which a
    // SpannableString cannot do.
    SpannableStringBuilder answer = new SpannableStringBuilder(base2);
    String thisText = getString(R.string.this_button);
    // If the this_button text is absent, the answer stays plain and no theme lookup is made.
    int index = base2.indexOf(thisText);
    if (index > -1) {
      // Resolves the actionBarMore attribute from the current theme, so the icon follows the
      // active theme.
      TypedArray attrs = getTheme().obtainStyledAttributes(new int[]{R.attr.actionBarMore});
      // The icon goes right after the matched text: a match at 10 with length 4 gives index 14.
      // getResourceId must run before recycle. If the attribute is unset it returns 0, and
      // getDrawable then throws.
      addIconToAnswer(answer, attrs.getResourceId(0, 0), index + thisText.length());
      attrs.recycle();
    }
    return Pair.create(question, answer);
  }


  private Pair<CharSequence, CharSequence> createSendPrivateMessageQuestionAndAnswer(String q, RelativeSizeSpan bigSpan, StyleSpan bold) {
    String base = getString(R.string.faq_who_can_see_mentioned_message_question);
    SpannableString question = new SpannableString(getString(R.string.capitalized_q_colon, base)
        + ((base.endsWith("?"))? "" : q));
    question.setSpan(bigSpan, 0, 2, 0);
    question.setSpan(bold, 0, 2, 0);
    question.setSpan(new StyleSpan(Typeface.BOLD), question.length() - 1, question.length(), 0);
    String base2 = getString(R.string.faq_who_can_see_mentioned_message_answer);
    SpannableString answer = new SpannableString(base2);
    String usernameText = getString(R.string.at_username);
    int index = base2.indexOf(usernameText);
    if (index > -1) {
      // Colours only the first occurrence of the at_username text with a fixed colour. Any later
      // occurrences stay plain.
      answer.setSpan(new ForegroundColorSpan(Color.parseColor("#3399ff")), index, index + usernameText.length(), 0);
    }
    return Pair.create(question, answer);
  }


  private Pair<CharSequence, CharSequence> createLimitMessageQuestionAndAnswer(String q, RelativeSizeSpan bigSpan, StyleSpan bold) {
    String base = getString(R.string.faq_how_to_limit_message_notifications_question);
    SpannableString question = new SpannableString(getString(R.string.capitalized_q_colon, base)
        + ((base.endsWith("?"))? "" : q));
    question.setSpan(bigSpan, 0, 2, 0);
    question.setSpan(bold, 0, 2, 0);
    question.setSpan(new StyleSpan(Typeface.BOLD), question.length() - 1, question.length(), 0);
    String base2 = getString(R.string.faq_how_to_limit_message_notifications_answer);
    SpannableStringBuilder answer = new SpannableStringBuilder(base2);
    String thisText = getString(R.string.this_button);
    int index = base2.indexOf(thisText);
    // Same icon insertion as the reveal answer, placed after the first this_button match.
    if (index > -1) {
      TypedArray attrs = getTheme().obtainStyledAttributes(new int[]{R.attr.actionBarMore});
      addIconToAnswer(answer, attrs.getResourceId(0, 0), index + thisText.length());
      attrs.recycle();
    }
    return Pair.create(question, answer);
  }


  private Pair<CharSequence, CharSequence> createGenderNotSeenQuestionAndAnswer(String q, RelativeSizeSpan bigSpan, StyleSpan bold) {
    String base = getString(R.string.faq_why_gender_not_seen_question);
    SpannableString question = new SpannableString(getString(R.string.capitalized_q_colon, base)
        + ((base.endsWith("?"))? "" : q));
    question.setSpan(bigSpan, 0, 2, 0);
    question.setSpan(bold, 0, 2, 0);
    question.setSpan(new StyleSpan(Typeface.BOLD), question.length() - 1, question.length(), 0);
    String answer = getString(R.string.faq_why_gender_not_seen_answer);
    return Pair.create(question, answer);
  }


  private Pair<CharSequence, CharSequence> createRemoveFriendQuestionAndAnswer(String q, RelativeSizeSpan bigSpan, StyleSpan bold) {
    String base = getString(R.string.faq_how_to_remove_friend_question);
    SpannableString question = new SpannableString(getString(R.string.capitalized_q_colon, base)
        + ((base.endsWith("?"))? "" : q));
    question.setSpan(bigSpan, 0, 2, 0);
    question.setSpan(bold, 0, 2, 0);
    question.setSpan(new StyleSpan(Typeface.BOLD), question.length() - 1, question.length(), 0);
    String answer = getString(R.string.faq_how_to_remove_friend_answer);
    return Pair.create(question, answer);
  }


  private Pair<CharSequence, CharSequence> createBlockUserQuestionAndAnswer(String q, RelativeSizeSpan bigSpan, StyleSpan bold) {
    String base = getString(R.string.faq_how_to_block_user_question);
    SpannableString question = new SpannableString(getString(R.string.capitalized_q_colon, base)
        + ((base.endsWith("?"))? "" : q));
    question.setSpan(bigSpan, 0, 2, 0);
    question.setSpan(bold, 0, 2, 0);
    question.setSpan(new StyleSpan(Typeface.BOLD), question.length() - 1, question.length(), 0);
    String answer = getString(R.string.faq_how_to_block_user_answer);
    return Pair.create(question, answer);
  }


  private Pair<CharSequence, CharSequence> createCreateChatroomQuestionAndAnswer(String q, RelativeSizeSpan bigSpan, StyleSpan bold) {
    String base = getString(R.string.faq_how_to_create_chatrooms_question);
    SpannableString question = new SpannableString(getString(R.string.capitalized_q_colon, base)
        + ((base.endsWith("?"))? "" : q));
    question.setSpan(bigSpan, 0, 2, 0);
    question.setSpan(bold, 0, 2, 0);
    question.setSpan(new StyleSpan(Typeface.BOLD), question.length() - 1, question.length(), 0);
    String base2 = getString(R.string.faq_how_to_create_chatrooms_answer);
    SpannableString answer = new SpannableString(base2);
    String linkText = getString(R.string.link);
    // The first link text found from index 0 is bound to the launch URI built with 2, and its
    // start index is kept for the next search.
    int index = addLink(answer, linkText, 0,
        PlaceRequesterActivity.createLaunchUri(2).toString());
    // Searching from index + 1 skips the first match, so the second occurrence gets the URI built
    // with 1. If the first search failed, index is -1 and this search starts at 0, which gives the
    // first occurrence URI 1 instead.
    addLink(answer, linkText, index + 1, PlaceRequesterActivity.createLaunchUri(1).toString());
    return Pair.create(question, answer);
  }


  /**
   * Links the first occurrence of linkText at or after startFrom to uri.
   *
   * @return start index of the link, or -1 if linkText was not found
   */
  private int addLink(SpannableString answer, String linkText, int startFrom, String uri) {
    String originalText = answer.toString();
    // The startFrom offset lets callers link later copies of the same text.
    int index = originalText.indexOf(linkText, startFrom);
    if (index > -1) {
      // The span covers exactly linkText's characters, from index up to index plus its length.
      answer.setSpan(new TypefacedTextView.URLSpanNoUnderline(uri), index, index + linkText.length(), 0);
    }
    return index;
  }


  /**
   * Inserts drawable resId as an inline icon at position index in answer. index must lie within
   * 0..answer.length(), and resId must name a drawable or getDrawable throws.
   */
  private void addIconToAnswer(SpannableStringBuilder answer, int resId, int index) {
    Resources res = getResources();
    Drawable image = res.getDrawable(resId, getTheme());
    // Bounds must be set before the ImageSpan can draw the image. The icon is a 20dp square
    // converted to pixels.
    int size = (int) Util.dpToPx(20.0f);
    image.setBounds(0, 0, size, size);
    // two spaces: the second one is replaced by the icon
    answer.insert(index, " ");
    answer.insert(index, " ");
    ImageSpan span = new ImageSpan(image, DynamicDrawableSpan.ALIGN_BOTTOM);
    // Trace with index 14: the two inserts put spaces at 14 and 15 and shift the old text to 16.
    // The image span covers 15..16, so one visible space separates the preceding text from the
    // icon, and the text after it follows directly.
    answer.setSpan(span, index + 1, index + 2, 0);
  }


  /**
   * Toggles the clicked row's answer by animating the container's layout height. A gone answer
   * expands from 0 to its measured height, and a visible one collapses to 0. At the end,
   * WRAP_CONTENT is restored.
   */
  private void handleRowClick(View v, int position) {
    FaqAdapter.ViewHolder viewHolder = (FaqAdapter.ViewHolder) v.getTag();
    View answerContainer = viewHolder.mAnswerContainer;
    // Decided from the visibility before the next line changes it. It must stay in step with the
    // checked state that ListView toggled for this click.
    boolean show = (answerContainer.getVisibility() == View.GONE? true : false);
    // Made visible first, so the container can be measured and the expansion is drawn from its
    // first frame.
    answerContainer.setVisibility(View.VISIBLE);
    // Width is capped at the list's width. The height spec 0 is UNSPECIFIED, so the answer
    // measures to its full wrapped height.
    int widthSpec = View.MeasureSpec.makeMeasureSpec(mListView.getWidth(), View.MeasureSpec.AT_MOST);
    answerContainer.measure(widthSpec, 0);
    int start, end;
    if (show) {
      start = 0;
      end = viewHolder.mAnswer.getMeasuredHeight();
    } else {
      // Collapsing starts from the answer's current laid-out height.
      start = viewHolder.mAnswer.getHeight();
      end = 0;
    }
    // Used only for the icon rotation. The height animator keeps ValueAnimator's default duration.
    int animTime = getResources().getInteger(android.R.integer.config_shortAnimTime);
    ValueAnimator valueAnimator = ValueAnimator.ofInt(start, end);
    valueAnimator.addUpdateListener((ValueAnimator animation) -> {
      int animatedValue = (int)animation.getAnimatedValue();
      ViewGroup.LayoutParams layoutParams = answerContainer.getLayoutParams();
      layoutParams.height = animatedValue;
      answerContainer.setLayoutParams(layoutParams);
      answerContainer.requestLayout();
      // Expanding the last row pushes content below the viewport, so each frame reselects that row
      // to keep it in view.
      if (show && position == (mAdapter.getCount() - 1)) {
        mListView.setSelection(position);
      }
    });
    valueAnimator.addListener(new AnimatorListenerAdapter() {
      @Override
      public void onAnimationEnd(Animator animation) {
        super.onAnimationEnd(animation);
        // Sets the final visibility. Ending on GONE after a collapse makes the view match what the
        // adapter draws for an unchecked row.
        answerContainer.setVisibility((show? View.VISIBLE : View.GONE));
        ViewGroup.LayoutParams layoutParams = answerContainer.getLayoutParams();
        // Returns to WRAP_CONTENT so a fixed animated height cannot clip the answer when the row
        // is later laid out again.
        layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        answerContainer.setLayoutParams(layoutParams);
        // Repeated once more after the final layout change.
        if (show && position == (mAdapter.getCount() - 1)) {
          mListView.setSelection(position);
        }
      }
    });
    valueAnimator.start();
    // Rotates the expand icon to -180 when opening and back to 0 when closing. This matches the
    // rotation FaqAdapter sets from the checked state.
    viewHolder.mExpandIcon.animate().setDuration(animTime).rotation((show? -180 : 0));
  }


  @Override
  protected int getTheme(String themeName) {
    return ThemeManager.getInstance().getTheme(themeName, true);
  }


  @Override
  protected boolean isThemed() {
    return true;
  }
}
