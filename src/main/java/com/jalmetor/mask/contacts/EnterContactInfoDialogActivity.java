/*
 * Hosts a contact-entry fragment and the country-code picker, both declared in the layout, and
 * swaps which one is visible with fragment transactions. Before each swap it records the sizes of
 * the entry view and the padded root into both fragments so their animators can scale between
 * them. While the region list loads the picker's view is kept transparent; once loaded it is
 * hidden until the user taps the country code. Whether the picker was visible is saved so a
 * recreated screen shows the same one.
 */
package com.jalmetor.mask.contacts;

import android.app.DialogFragment;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.View;

import com.jalmetor.mask.Constants;
import com.jalmetor.mask.R;
import com.jalmetor.mask.activities.FullScreenDialogActivity;
import com.jalmetor.mask.net.ContactRetrofitClient;
import com.jalmetor.mask.util.ActivityUtil;
import com.jalmetor.mask.util.LogWriter;

import java.util.Locale;

public class EnterContactInfoDialogActivity extends FullScreenDialogActivity implements
        CountryCodePickerDialogFragment.OnCountryCodePickerListener {

    private final String INSTANCE_COUNTRY_CODE_DIALOG_VISIBLE = "country_code_dialog_visible";

    EnterContactInfoDialogFragment mNumberFragment;
    CountryCodePickerDialogFragment mCountryCodePickerFragment;
    View mRoot;

    @Override public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        mRoot = findViewById(R.id.root);

        mNumberFragment = (EnterContactInfoDialogFragment)
                getFragmentManager().findFragmentById(R.id.fragment_enter);

        // An email extra takes precedence over a phone extra; with neither, entry starts in phone
        // mode.
        if(getIntent().getStringExtra("com.jalmetor.mask.EXTRA_EMAIL") != null) {
            mNumberFragment.setContactInfoTypeAndUpdate(ContactInfoType.EMAIL);
            mNumberFragment.populateWithEmail(getIntent().getStringExtra("com.jalmetor.mask.EXTRA_EMAIL"));
        }else if(getIntent().getStringExtra("com.jalmetor.mask.EXTRA_PHONE_NUMBER") != null){
            mNumberFragment.setContactInfoTypeAndUpdate(ContactInfoType.PHONE);
            mNumberFragment.populateWithNumber(getIntent().getStringExtra("com.jalmetor.mask.EXTRA_PHONE_NUMBER"));
        }else{
            mNumberFragment.setContactInfoTypeAndUpdate(ContactInfoType.PHONE);
        }

        mNumberFragment.mShouldCreateAnimator = true;

        // Any relationship change, whatever the ids or states, calls fetchContacts(null) on the
        // shared client.
        mNumberFragment.setRelationshipStateListener(new RelationshipStateListener() {
            @Override public void onRelationshipStateChanged(int sharedUserId, int receivedUserId,
                                                             int newRelationshipState,
                                                             int previousRelationshipState) {
                ContactRetrofitClient.getInstance().fetchContacts(null);
            }
        });

        mNumberFragment.setAddressBookClickListener( (View view) -> {
            //Start phone book selector
            Intent pickContact = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
            // The picker type follows the entry mode; started from the fragment so its result goes
            // back to that fragment.
            pickContact.setType(mNumberFragment.getCurrentContactInfoType()
                    == ContactInfoType.PHONE
                    ? ContactsContract.CommonDataKinds.Phone.CONTENT_TYPE
                    : ContactsContract.CommonDataKinds.Email.CONTENT_TYPE);
            mNumberFragment.startActivityForResult(pickContact, Constants.REQ_CODE_CHOOSE_CONTACT);
        });

        mNumberFragment.setDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                finish();
            }
        });

        //Initialize mCountryCodePickerFragment
        mCountryCodePickerFragment =  (CountryCodePickerDialogFragment)
                getFragmentManager().findFragmentById(R.id.fragment_country);

        // On a fresh start the picker stays shown but transparent until loading ends, so only the
        // initial selection (entry locale or device default) is set here.
        if(savedInstanceState == null){
            Locale selectedLocale = mNumberFragment.getSelectedLocale();
            mCountryCodePickerFragment.setSelectedLocale(
                    selectedLocale == null ? Locale.getDefault() : selectedLocale, true);
        }else{
            LogWriter.writeLog(3, "EnterNumber", "SaveInstanceState was not null");
            LogWriter.writeLog(3, "EnterNumber", "Heres the value of the boolean: " + savedInstanceState.getBoolean(INSTANCE_COUNTRY_CODE_DIALOG_VISIBLE, false));
            // On recreation the picker usually restores its regions from its bundle and skips
            // loading, so no load-ended callback will hide it; it is hidden here instead.
            if(!savedInstanceState.getBoolean(INSTANCE_COUNTRY_CODE_DIALOG_VISIBLE, false)){
                //If selector UI wasn't visible when activity was recreated, start off hidden
                getFragmentManager().beginTransaction().hide(mCountryCodePickerFragment).commit();
            }
        }

        // Cancelling the picker returns to number entry; dismissing it closes the whole screen.
        mCountryCodePickerFragment.setCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                launchEnterNumberPicker();
            }
        });

        mCountryCodePickerFragment.setDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                finish();
            }
        });
    }

    @Override protected void onSaveInstanceState(Bundle outState){
        super.onSaveInstanceState(outState);
        outState.putBoolean(INSTANCE_COUNTRY_CODE_DIALOG_VISIBLE,
                mCountryCodePickerFragment.isVisible());
    }

    @Override protected int getContentViewId(){
        return R.layout.dialog_activity_add_new;
    }

    public void onCountryCodeClicked(View v){
        showCountryCodePickerDialog();
    }

    public void showCountryCodePickerDialog(){
        //Set up custom animation for entering phone number
        mNumberFragment.mStartHeightDimensions = new Point(mNumberFragment.getView().getWidth(),
                mNumberFragment.getView().getMeasuredHeight());
        // Usable root area, e.g. a 1080x1920 root with 40 px padding on each side gives 1000x1840.
        int paddingX = mRoot.getPaddingLeft() + mRoot.getPaddingRight();
        int paddingY = mRoot.getPaddingTop() + mRoot.getPaddingBottom();
        mNumberFragment.mEndHeightDimensions = new Point(mRoot.getWidth() - paddingX,
                mRoot.getHeight() - paddingY);

        //Set up custom animation for selecting dialing code
        mCountryCodePickerFragment.mShouldCreateAnimator = true;
        // Picker grows from the entry view's current size to the padded root size.
        mCountryCodePickerFragment.mStartHeightDimensions = new Point(mNumberFragment.getView().getWidth(),
                mNumberFragment.getView().getHeight());
        mCountryCodePickerFragment.mEndHeightDimensions = new Point(mRoot.getWidth() - paddingX,
                mRoot.getHeight() - paddingY);

        // Selection is set before showing so the wheel is already scrolled to it.
        Locale selectedLocale = mNumberFragment.getSelectedLocale();
        mCountryCodePickerFragment.setSelectedLocale(
                selectedLocale == null ? Locale.getDefault() : selectedLocale, true);

        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        // Zero resource animations leave the transition to each fragment's onCreateAnimator, which
        // uses the points just set.
        transaction.setCustomAnimations(0, 0);
        transaction.hide(mNumberFragment);
        transaction.show(mCountryCodePickerFragment);
        transaction.commit();
    }

    public void launchEnterNumberPicker(){
        //Set up custom animation for entering phone number
        int paddingX = mRoot.getPaddingLeft() + mRoot.getPaddingRight();
        int paddingY = mRoot.getPaddingTop() + mRoot.getPaddingBottom();

        // Mirror of showCountryCodePickerDialog: start and end are swapped so the picker shrinks
        // back toward the entry view's size.
        mNumberFragment.mStartHeightDimensions = new Point(mRoot.getWidth() - paddingX,
                mRoot.getHeight() - paddingY);
        mNumberFragment.mEndHeightDimensions = new Point(mNumberFragment.getView().getWidth(),
                mNumberFragment.getView().getMeasuredHeight());

        //Set up custom animation for selecting dialing code
        mCountryCodePickerFragment.mStartHeightDimensions = new Point(
                mRoot.getWidth() - paddingX, mRoot.getHeight() - paddingY);
        mCountryCodePickerFragment.mEndHeightDimensions = new Point(
                mNumberFragment.getView().getWidth(), mNumberFragment.getView().getHeight());

        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        transaction.setCustomAnimations(0, 0);
        transaction.show(mNumberFragment);
        transaction.hide(mCountryCodePickerFragment);
        transaction.commit();
    }

    /**
     * Passes the chosen locale and calling code to the entry fragment, then switches back to it.
     */
    @Override public void onCountryCodeSelected(DialogFragment dialog, Locale locale, int countryCode){
        mNumberFragment.setCountryCode(locale, countryCode);
        launchEnterNumberPicker();
    }

    @Override public void onCountryCodeLoadStarted(){
        //Makes it so the Country Code selection window will be invisible until fully loaded
        getWindow().getDecorView().post(new Runnable(){
            @Override public void run(){
                mCountryCodePickerFragment.getView().setAlpha(0);
            }
        });
    }

    @Override public void onCountryCodeLoadEnded(){
        // After 500 ms the loaded picker is hidden and made opaque again so it is ready when next
        // shown.
        getWindow().getDecorView().postDelayed(new Runnable(){
            //Hides the loaded selector, then makes it visible again for later use
            @Override public void run() {
                // The screen can be left or have saved its state within the delay.
                if (!ActivityUtil.isActivityPresent(EnterContactInfoDialogActivity.this)) {
                    return;
                }
                // State-loss commit because state may already be saved within the delay; executing
                // pending transactions hides it before alpha returns to 1, so it never flashes on
                // screen.
                getFragmentManager().beginTransaction().hide(mCountryCodePickerFragment).commitAllowingStateLoss();
                getFragmentManager().executePendingTransactions();
                mCountryCodePickerFragment.getView().setAlpha(1);
            }
        }, 500);
    }

    @Override public void onBackPressed(){
        // Back from the picker returns to number entry instead of closing the screen.
        if(mCountryCodePickerFragment.isVisible()){
            launchEnterNumberPicker();
        }else{
            super.onBackPressed();
        }
    }
}
