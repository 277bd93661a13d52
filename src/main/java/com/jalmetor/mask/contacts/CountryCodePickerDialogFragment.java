/*
 * Lets the user pick a dialing country from a cyclic wheel of every region the phone-number
 * library supports, then reports the locale and its calling code to the hosting activity. The
 * region list is built once on a background task, sorted by display name, kept in mLocales and
 * saved in the instance state so a recreated fragment skips the load. An adapter over that array
 * feeds the wheel once both the array and the inflated wheel exist, whichever comes last. The host
 * sets the start and end sizes and the animator flag before a transition so the view scales
 * between them.
 */
package com.jalmetor.mask.contacts;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Point;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.jalmetor.mask.Application;
import com.jalmetor.mask.R;
import com.jalmetor.mask.util.LogWriter;

import java.util.Arrays;
import java.util.Comparator;
import java.util.Locale;
import java.util.Set;

import kankan.wheel.widget.WheelView;
import kankan.wheel.widget.adapters.ArrayWheelAdapter;

public class CountryCodePickerDialogFragment extends DialogFragment{

    /**
     * Bundle keys for the selected locale and the loaded region array; both are read back in
     * onCreate.
     */
    private final String INSTANCE_STATE_LOCALE = "locale";
    private final String INSTANCE_STATE_LOCALE_LIST = "locale_list";

    private OnCountryCodePickerListener mListener;

    private DialogInterface.OnCancelListener mCancelListener;
    private DialogInterface.OnDismissListener mDismissListener;

    /**
     * Regions sorted by display country; binary search in findSelectedLocalePosition depends on
     * this order.
     */
    Locale[] mLocales;
    Locale mSelectedLocale;
    CountryCodeAdapter mAdapter;
    /**
     * Set while the background load runs so onCreate does not start a second one.
     */
    boolean mLocalesLoading;

    View mContentView;
    TextView mConfirmButton;
    TextView mDecline;

    WheelView mCountryCodeList;

    /**
     * Sizes the transition scales between; both must be set by the host whenever
     * mShouldCreateAnimator is true, since onCreateAnimator divides one by the other.
     */
    Point mStartHeightDimensions;
    Point mEndHeightDimensions;
    boolean mShouldCreateAnimator;

    PhoneNumberUtil mPhoneNumberUtil;

    /**
     * The host activity must implement this; onAttach casts to it, and the load callbacks let the
     * host hide the view while regions are loading.
     */
    public interface OnCountryCodePickerListener{
        void onCountryCodeSelected(DialogFragment fragment, Locale locale, int countryCode);
        void onCountryCodeLoadStarted();
        void onCountryCodeLoadEnded();
    }


    /**
     * Fails fast with a ClassCastException if the activity does not implement the picker listener.
     */
    @Override public void onAttach(Activity activity){
        super.onAttach(activity);

        try{
            mListener = (OnCountryCodePickerListener)activity;
        }catch (ClassCastException e){
            throw  new ClassCastException(activity.toString() + " must implement OnCountryCodeSelectedListener");
        }
    }

    @Override public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        mPhoneNumberUtil = Application.get().getPhoneNumberUtil();
        if(savedInstanceState != null){
            mSelectedLocale = (Locale)savedInstanceState.getSerializable(INSTANCE_STATE_LOCALE);
            // The saved array comes back as a plain Object[], so it is copied into a Locale[]
            // before use.
            Object[] locales = (Object[])savedInstanceState.getSerializable(INSTANCE_STATE_LOCALE_LIST);
            if(locales != null)
                mLocales = Arrays.copyOf(locales, locales.length, Locale[].class);
        }

        // A restored array skips the background load; loadCountryList only builds the adapter
        // here, because the wheel is not inflated until onCreateView.
        if(mLocales == null){
            if(!mLocalesLoading)
                constructCountryCodeList();
        }else{
            loadCountryList();
        }
    }

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceSate){
        LogWriter.writeLog(3, "EditProfileTest",  "Create View Called");
        return createAndInitDialogView(inflater.getContext());
    }

    @Override public void onSaveInstanceState(Bundle outState){
        super.onSaveInstanceState(outState);

        outState.putSerializable(INSTANCE_STATE_LOCALE, mSelectedLocale);
        outState.putSerializable(INSTANCE_STATE_LOCALE_LIST, mLocales);
    }

    /**
     * Full-screen style, closed by back or an outside touch; onStart then stretches the window to
     * match the parent.
     */
    @Override public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog theDialog = new Dialog(getActivity(), R.style.FullScreenDialog);
        LogWriter.writeLog(3, "EditProfileTest", "Create Dialog Called");
        theDialog.setCancelable(true);
        theDialog.setCanceledOnTouchOutside(true);
        return theDialog;
    }

    /**
     * Only runs custom animators when the host has set mShouldCreateAnimator; otherwise defers to
     * the default transition.
     */
    @Override public Animator onCreateAnimator(int transit, boolean enter, int nextAnim){
        if(enter && mShouldCreateAnimator){
            // Entering scales from the start/end ratio up to full size, e.g. start 600x400 and end
            // 1000x1600 give scaleX 0.6 and scaleY 0.25 rising to 1, while fading in over 500 ms;
            // the float cast keeps 600/1000 from becoming 0.
            ObjectAnimator scaleXAnimator = ObjectAnimator.ofFloat(getView(), "scaleX",
                    (float)mStartHeightDimensions.x / mEndHeightDimensions.x, 1f).setDuration(500);
            ObjectAnimator scaleYAnimator = ObjectAnimator.ofFloat(getView(), "scaleY",
                    (float)mStartHeightDimensions.y / mEndHeightDimensions.y, 1f).setDuration(500);
            ObjectAnimator fadeInAnimator = ObjectAnimator.ofFloat(getView(), "alpha", 0f, 1f).setDuration(500);

            AnimatorSet set = new AnimatorSet();
            set.play(scaleXAnimator).with(scaleYAnimator).with(fadeInAnimator);
            return set;
        }else if(!enter && mShouldCreateAnimator){
            ObjectAnimator scaleXAnimator = ObjectAnimator.ofFloat(getView(), "scaleX",
                    (float)mEndHeightDimensions.x / mStartHeightDimensions.x).setDuration(500);
            ObjectAnimator scaleYAnimator = ObjectAnimator.ofFloat(getView(), "scaleY",
                    (float)mEndHeightDimensions.y / mStartHeightDimensions.y).setDuration(500);
            ObjectAnimator fadeOutAnimator = ObjectAnimator.ofFloat(getView(), "alpha", 1f, 0f).setDuration(500);

            AnimatorSet set = new AnimatorSet();
            set.play(scaleXAnimator).with(scaleYAnimator).with(fadeOutAnimator);
            return set;
        }
        return super.onCreateAnimator(transit, enter, nextAnim);
    }

    @Override public void onStart(){
        super.onStart();
        if(getDialog() != null){
            getDialog().getWindow().setLayout(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
            );
        }
    }

    private View createAndInitDialogView(Context context){
        mContentView = View.inflate(context, R.layout.dialog_country_code_picker, null);

        ((TextView)(mContentView.findViewById(R.id.title))).setText(R.string.choose_country_code);
        // Closing via the X goes through dismiss(), which the host turns into finishing its
        // activity.
        mContentView.findViewById(R.id.ex).setOnClickListener(v -> {dismiss();});

        mConfirmButton = (TextView)mContentView.findViewById(R.id.bttn_positive);
        mConfirmButton.setOnClickListener(view -> {
            // Reads the row at the wheel's current position; with no adapter yet (regions still
            // loading) the result is null and the tap acts as decline.
            Locale selectedLocale = mAdapter == null ?
                    null : mAdapter.getAdapterItem(mCountryCodeList.getCurrentItem());
            if(selectedLocale == null)
                mDecline.performClick();
            else
                mListener.onCountryCodeSelected(CountryCodePickerDialogFragment.this, selectedLocale, mPhoneNumberUtil.getCountryCodeForRegion(selectedLocale.getCountry()));
        });

        mDecline = (TextView)mContentView.findViewById(R.id.bttn_negative);
        mDecline.setOnClickListener(view -> {
            // When the fragment is embedded in a layout rather than shown as a dialog there is no
            // Dialog, so the cancel listener is called directly with null.
            if(getDialog() == null){
                if(mCancelListener != null)
                    mCancelListener.onCancel(getDialog());
            }else{
                getDialog().cancel();
            }
        });

        mCountryCodeList = (WheelView)(mContentView.findViewById(R.id.country_code_list));
        setupCountryCode();
        return mContentView;
    }

    private void setupCountryCode(){
        mCountryCodeList.setCyclic(true);
        // Moves the activated highlight from the old row to the new one as the wheel turns.
        mCountryCodeList.addChangingListener((wheel, oldValue, newValue) -> {
            // Child views are indexed from the wheel's first visible item, so a value of 12 with
            // first item 10 is child 2; rows out of view return null and are skipped.
            int baseItem = wheel.getFirstItem();
            View oldItem = wheel.getItemsLayoutChildAt(oldValue - baseItem);
            if (oldItem != null) {
                oldItem.findViewById(R.id.country_name).setActivated(false);
            }
            View newItem = wheel.getItemsLayoutChildAt(newValue - baseItem);
            if (newItem != null) {
                newItem.findViewById(R.id.country_name).setActivated(true);
            }
        });

        // Covers the case where regions finished loading before the view was created: the waiting
        // adapter is attached and the wheel scrolls to the selection.
        if(mAdapter != null && mAdapter.getItemsCount() > 0){
            mCountryCodeList.setViewAdapter(mAdapter);
            setSelectedLocale(mSelectedLocale, true);
        }
    }

    //loads the supported countries in a background thread
    private void constructCountryCodeList(){
        mLocalesLoading = true;
        new AsyncTask<Void, Void, Locale[]>(){
            @Override protected void onPreExecute(){
                mListener.onCountryCodeLoadStarted();
            }

            @Override protected Locale[] doInBackground(Void... params) {
                // Builds the list only when nothing is cached; otherwise returns null, which
                // onPostExecute treats as no new data.
                if(mLocales == null || mLocales.length == 0){
                    Set<String> regions = mPhoneNumberUtil.getSupportedRegions();
                    Locale[] locales = new Locale[regions.size()];

                    int i = 0;
                    for(String region : regions){
                        locales[i] = new Locale("", region);
                        i++;
                    }

                    // Sorted by the country name in the default locale, the same key
                    // findSelectedLocalePosition searches on.
                    Arrays.sort(locales, (o1, displayCountry) ->
                            o1.getDisplayCountry().compareTo(displayCountry.getDisplayCountry()));

                    return locales;
                }
                return null;
            }

            @Override protected void onPostExecute(Locale[] result){
                mLocalesLoading = false;
                if(result != null){
                    mLocales = result;
                    // If the activity is gone the result stays in mLocales, but no adapter is
                    // built and the host gets no load-ended call.
                    if(getActivity() != null){
                        loadCountryList();
                        mListener.onCountryCodeLoadEnded();
                    }
                }else if(mLocales == null){
                    //loading failed
                    Toast.makeText(Application.get(),
                            R.string.error_could_not_load_country_codes,
                            Toast.LENGTH_LONG).show();
                }
            }
        }.execute();
    }

    /**
     * Always builds a fresh adapter over mLocales, but attaches it only when the wheel exists and
     * has none yet; otherwise setupCountryCode attaches it later.
     */
    private void loadCountryList(){
        mAdapter = new CountryCodeAdapter(getActivity());
        if(mCountryCodeList != null && mCountryCodeList.getViewAdapter() == null){
            mCountryCodeList.setViewAdapter(mAdapter);
            setSelectedLocale(mSelectedLocale, true);
        }
    }

    /**
     * Matches on display country rather than full equality, so a default locale such as en_US
     * finds the region-only entry for US because both display as the same country; returns a
     * negative value when absent.
     */
    private int findSelectedLocalePosition(Locale[] locales){
        return Arrays.binarySearch(
                locales,
                mSelectedLocale,
                new Comparator<Locale>() {
                    @Override
                    public int compare(Locale o1, Locale o2) {
                        return o1.getDisplayCountry().compareTo(o2.getDisplayCountry());
                    }
                }
        );
    }

    /**
     * Only stores the locale; the wheel is not moved until a later call with aUpdateView true.
     */
    public void setSelectedLocale(Locale aSelectedLocale) {
        setSelectedLocale(aSelectedLocale, false);
    }

    public void setSelectedLocale(Locale aSelectedLocale, boolean aUpdateView){
        mSelectedLocale = aSelectedLocale;
        if(aUpdateView && mCountryCodeList != null){
            if(mAdapter != null && mLocales != null){
               int position = findSelectedLocalePosition(mLocales);
               // A locale not in the list leaves the wheel where it is.
               if(position >= 0)
                   mCountryCodeList.setCurrentItem(position);
            }
            // Redraws rows so each recomputes its selected flag against the new locale.
            mCountryCodeList.invalidateWheel(false);
        }
    }

    public void setCancelListener(DialogInterface.OnCancelListener listener){
        mCancelListener = listener;
    }

    @Override public void onCancel(DialogInterface dialog){
        super.onCancel(dialog);
        if(mCancelListener != null)
            mCancelListener.onCancel(dialog);
    }

    public void setDismissListener(DialogInterface.OnDismissListener aDismissListener){
        mDismissListener = aDismissListener;
    }

    @Override public void onDismiss(DialogInterface dialog){
        super.onDismiss(dialog);
        if(mDismissListener != null)
            mDismissListener.onDismiss(dialog);
    }

    /**
     * Embedded with no Dialog, the dismiss listener is called directly with null instead of the
     * normal dismissal.
     */
    @Override public void dismiss(){
        if(getDialog() == null){
            if(mDismissListener != null)
                mDismissListener.onDismiss(getDialog());
        }else{
            super.dismiss();
        }
    }

    //Helper class to display country codes
    private class CountryCodeAdapter extends ArrayWheelAdapter<Locale>{

        /**
         * Hands the current mLocales array to the base adapter; rows are still read from the field
         * in getItem.
         */
        public CountryCodeAdapter(Context context){
            super(context, mLocales);
        }

        /**
         * Reuses the cached row view when given one; indexes outside the list yield null.
         */
        @Override public View getItem(int index, View cachedView, ViewGroup parent){
            if(index >= 0 && index < getItemsCount()){
                View view = cachedView;
                if(view == null) {
                    view = View.inflate(getActivity(), R.layout.dialog_country_code_list_item, null);
                }
                Locale countryLocale = mLocales[index];

                //Setup country code field
                TextView codeView = (TextView)(view.findViewById(R.id.country_code));
                // Calling code for the row's region, e.g. the region code US gives 1, shown as
                // text.
                codeView.setText("" + mPhoneNumberUtil.getCountryCodeForRegion(countryLocale.getCountry()));

                //Setup country name field
                TextView locationView = (TextView)(view.findViewById(R.id.country_name));
                locationView.setText(countryLocale.getDisplayCountry());
                // Selected marks the row matching the chosen locale by display name; activated
                // marks the row under the wheel's current position.
                locationView.setSelected(
                        countryLocale.getDisplayCountry().equals(mSelectedLocale.getDisplayCountry()));
                locationView.setActivated(index == mCountryCodeList.getCurrentItem());

                return  view;
            }
            return null;
        }

        /**
         * No bounds check here: the caller must pass a position inside the loaded array.
         */
        public Locale getAdapterItem(int index){
            return mLocales == null ? null : mLocales[index];
        }
    }
}
