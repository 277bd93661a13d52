package com.jalmetor.mask.location;

import android.app.Activity;
import android.app.Fragment;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.TextView;

import com.jalmetor.library.helper.AnimationHelper;
import com.jalmetor.library.utils.Util;
import com.jalmetor.mask.R;
import com.jalmetor.mask.interfaces.OnViewDismissedListener;

import java.util.ArrayList;

/**
 * Two-page demo card. The 'Why' button flips between the pages, and 'Got it!' slides the whole
 * container out of view or back in. The host activity must implement ShowDemoListener.
 */
public class DemoCardFragment extends Fragment {

    /**
     * Implemented by the hosting activity to be notified when the user
     * asks to start or stop the demo.
     */
    public interface ShowDemoListener {

        /**
         * Called when the user asks to see the demo.
         *
         * @param view      the {@code 'Show Me'} button clicked by the user
         */
        public void onShowDemoClicked(View view);

        /**
         * Called when the user asks to stop the demo.
         *
         * @param view      the {@code 'Stop Demo'} button clicked by the user
         */
        public void onStopDemoClicked(View view);
    }

    /**
     * Assigned in onAttach, so it is set before any button listener created in onCreateView can
     * run.
     */
    ShowDemoListener mShowDemoListener;

    /**
     * The {@link TextView} that represents the currently visible {@link View}
     * whose content must change for DemoCards.
     */
    private TextView mContentVisible;

    /**
     * The {@link TextView} that represents the currently invisible {@link View}
     * whose content is replaced and set up to be shown once the previous {@link View}
     * is swept off-screen.
     */
    private TextView mContentInvisible;

    /**
     * An {@link ArrayList} containing the {@link Spannable} messages to display
     * to the user via {@link #mContentVisible} and {@link #mContentInvisible}.
     *
     * @see #showCardAtPosition(int)
     */
    private ArrayList<Spannable> mCardContent;

    /**
     * The card position (from 0 to n-1) of the card visible to the user relative to the array.
     *
     * @see #mCardContent
     */
    private int mCurrentCard;

    /**
     * The listener (i.e. activity) that is notified when the 'Got it!' button
     * is clicked and the {@link DemoCardFragment} is dismissed.
     */
    OnViewDismissedListener mCardDismissedListener;

    @Override
    public void onAttach(Activity activity){
        super.onAttach(activity);

        // A host that does not implement ShowDemoListener fails here, so the fragment never
        // attaches to one.
        try {
            mShowDemoListener = (ShowDemoListener) activity;
        }catch (ClassCastException e){
            throw new ClassCastException("Don't be a dumbass");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        // Built in onCreate so mCardContent exists before refreshCards reads it at the end of
        // onCreateView.
        initDefaultCards();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState){
        final View view = inflater.inflate(R.layout.demo_card, container, false);

        mContentVisible = (TextView) view.findViewById(R.id.content_visible);
        mContentInvisible = (TextView) view.findViewById(R.id.content_invisible);

        final View bttnShowMe = view.findViewById(R.id.bttn_show);
        bttnShowMe.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mShowDemoListener.onShowDemoClicked(view);
            }
        });

        final View bttnWhy = view.findViewById(R.id.bttn_why);
        bttnWhy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((TextView) view).setText(view.isSelected() ? R.string.why_question : R.string.bttn_back_lower);

                // All three reads see the state from before the toggle below. Unselected means the
                // first page is showing: the click moves to page 1 and hides and disables 'Show
                // Me'. Selected reverses this.
                showCardAtPosition(view.isSelected() ? 0 : 1);
                bttnShowMe.setVisibility(view.isSelected() ? View.VISIBLE : View.INVISIBLE);
                bttnShowMe.setEnabled(view.isSelected());

                view.setSelected(!view.isSelected());
            }
        });

        // Slide the Card in (or out) depending on whether the button is clicked.
        // And re-position the 'Why' and 'Show Me' Buttons accordingly.
        view.findViewById(R.id.bttn_got_it).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // On the second page, go back to the first through the 'Why' button so its label
                // and 'Show Me' are restored too.
                if(mCurrentCard > 0){
                    // Reset WHY to the 'True' position
                    view.findViewById(R.id.bttn_why).performClick();
                }

                // Slide distance that leaves the 'Got it!' button, a 15dp margin and the bottom
                // padding in view. It is negative while unselected and positive while selected, so
                // two clicks return the card to the start. Example: container 600px, button 100px,
                // 15dp = 30px, padding 20px gives -450, then +450.
                final int toY = (container.getHeight()
                        - v.getHeight()
                        - (int) Util.dpToPixel(getActivity(), 15)
                        - view.getPaddingBottom()) * (v.isSelected() ? 1 : -1);
                final TranslateAnimation animation = new TranslateAnimation(0, 0, 0, toY);
                animation.setDuration(250);
                animation.setAnimationListener(new AnimationHelper.BaseAnimationListener() {
                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // The TranslateAnimation only moves the drawing. The real offset is
                        // applied after the animation is cleared, so the new position sticks and
                        // is not added on top of the animation's transform.
                        container.clearAnimation();
                        // The selected state flips only when the animation ends, so the visibility
                        // and text set below still see the state from before the click.
                        v.setSelected(!v.isSelected());
                        container.offsetTopAndBottom(toY);
                    }
                });

                bttnWhy.setVisibility(v.isSelected() ?
                        View.VISIBLE : View.GONE);
                bttnShowMe.setVisibility(v.isSelected() ?
                        View.VISIBLE : View.GONE);
                ((TextView) v).setText(v.isSelected() ?
                        R.string.got_it_exclamation : R.string.tap_for_reminder);

                container.startAnimation(animation);

                // Notify that the View is 'dismissed' (if in view), or 'cancelled' when it is brought back
                if (mCardDismissedListener != null && !v.isSelected()) {
                    mCardDismissedListener.onViewDismissed();
                } else if (mCardDismissedListener != null) {
                    mCardDismissedListener.onViewCancelled();
                }
            }
        });

        refreshCards();
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Heights are known only after layout. Both views are fixed to the visible one's measured
        // height so that swapping texts does not resize the card.
        getView().post(new Runnable() {
            @Override
            public void run() {
                int contentHeight = mContentVisible.getMeasuredHeight();

                mContentVisible.getLayoutParams().height = contentHeight;
                mContentInvisible.getLayoutParams().height = contentHeight;
            }
        });
    }

    /**
     * Builds the default card contents, highlighting the digits '1' and '2'
     * on the first card and the accuracy phrase on the second card.
     */
    public void initDefaultCards(){
        mCardContent = new ArrayList<>();

        SpannableString cardOne = new SpannableString(getString(R.string.demo_card_one_content));

        // The resource must contain both '1' and '2'. Otherwise indexOf gives -1 and setSpan
        // throws.
        int firstDigitIndex = cardOne.toString().indexOf('1');
        int secondDigitIndex = cardOne.toString().indexOf('2');

        cardOne.setSpan(new ForegroundColorSpan(Color.parseColor("#3399ff")), firstDigitIndex, firstDigitIndex + 1, 0);
        cardOne.setSpan(new ForegroundColorSpan(Color.parseColor("#3399ff")), secondDigitIndex, secondDigitIndex + 1, 0);

        mCardContent.add(cardOne);

        SpannableString cardTwo = new SpannableString(getString(R.string.demo_card_two_content));
        String improveAccuracy = getString(R.string.improve_accuracy);
        // The second card's text must contain the improve_accuracy string as a substring, for the
        // same reason.
        int phraseStart = cardTwo.toString().indexOf(improveAccuracy);

        cardTwo.setSpan(new ForegroundColorSpan(Color.BLACK), phraseStart, phraseStart + improveAccuracy.length(), 0);

        mCardContent.add(cardTwo);
    }

    /**
     * Resets the cards to the first card.
     */
    public void refreshCards(){
        mCurrentCard = 0;

        // With no cards, the visible text is left unchanged.
        if(mCardContent.size() <= mCurrentCard){
            return;
        }

        mContentVisible.setText(mCardContent.get(mCurrentCard));
    }

    /**
     * Shows the next card, if available.
     */
    public void showNextCard(){
        // Past the last card this does nothing, because showCardAtPosition ignores out-of-range
        // positions.
        showCardAtPosition(mCurrentCard + 1);
    }

    /**
     * Shows the previous card, if it exists.
     */
    public void showPrevCard(){
        // Before the first card this does nothing.
        showCardAtPosition(mCurrentCard - 1);
    }

    /**
     * Dismisses the visible Card if it is currently displayed.
     */
    public void dismissCard(){
        View view = getView().findViewById(R.id.bttn_got_it);

        // Selected means the card is already dismissed, and clicking would slide it back in.
        if(view.isSelected()){
            return;
        }

        view.performClick();
    }

    /**
     * Shows the card at the desired position, if it exists.
     *
     * @param position  the ordinal position of the card to show
     */
    public void showCardAtPosition(int position){
        // Valid positions run from 0 to size - 1. Anything else is a no-op, and mCurrentCard keeps
        // its value.
        if(position < 0){
            return;
        }else if(position > mCardContent.size() - 1){
            return;
        }

        // Set some text
        mContentInvisible.setText(mCardContent.get(mCurrentCard));
        // The invisible view takes the old card so it can slide out while the visible view slides
        // in with the new one.
        mContentVisible.setText(mCardContent.get(position));

        // Swap out the content views
        mContentInvisible.startAnimation(AnimationHelper.createHorizontalSlideOut(position > mCurrentCard, 250, true, mContentInvisible));
        mContentVisible.startAnimation(AnimationHelper.createHorizontalSlideIn(position > mCurrentCard));

        // Updated last, because both slide directions above compare against the old index.
        mCurrentCard = position;
    }

    /**
     * Sets the {@link OnViewDismissedListener} to listen to
     * User actions like clicking 'Got it!'.
     *
     * @param cardDismissedListener     the {@link OnViewDismissedListener} listening
     *                                  to this {@link DemoCardFragment}
     */
    public void setOnCardDismissedListener(OnViewDismissedListener cardDismissedListener){
        // May be null. The 'Got it!' handler checks for null before notifying.
        mCardDismissedListener = cardDismissedListener;
    }
}
