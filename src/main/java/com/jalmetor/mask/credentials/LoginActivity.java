/*
 * Runs the sign-in screen: email or phone-number login, a forgot-password request, and a carousel
 * of social networks whose centred item decides which login fragment fills the button container.
 * onCreate finds the views, restores a saved social-mode layout and then leaves straight for
 * MainActivity if an account is already logged in. Password login, the register and reset-password
 * results and social fragments all end in configureAppForEntityAndLaunchMainActivity, which stores
 * the entity id, registers for FCM, runs post-login setup and opens MainActivity. mCurrentMode
 * decides what the main button and validation do, and the gallery's visibility marks social mode
 * and is what gets saved.
 */
package com.jalmetor.mask.credentials;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.google.firebase.iid.FirebaseInstanceId;
import com.jalmetor.library.core.views.EcoGallery;
import com.jalmetor.library.core.views.EcoGalleryAdapterView;
import com.jalmetor.library.core.widgets.ArrayAdapter;
import com.jalmetor.library.helper.AnimationHelper;
import com.jalmetor.library.utils.NumberUtil;
import com.jalmetor.library.utils.Util;
import com.jalmetor.mask.Application;
import com.jalmetor.mask.Constants;
import com.jalmetor.mask.MainActivity;
import com.jalmetor.mask.R;
import com.jalmetor.mask.ThemeManager;
import com.jalmetor.mask.activities.ThemedActivity;
import com.jalmetor.mask.net.ContactRetrofitClient;
import com.jalmetor.mask.net.EntityRetrofitClient;
import com.jalmetor.mask.net.RetrofitResponseHandlers;
import com.jalmetor.mask.notifications.FCMRegistrar;
import com.jalmetor.mask.notifications.FCMRegistrationJobService;
import com.jalmetor.mask.objects.TempEntity;
import com.jalmetor.mask.util.LogWriter;

import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * Social login fragments report back through onSocialLoginComplete, and OAuth redirects reach this
 * activity through onNewIntent.
 */
public class LoginActivity extends ThemedActivity implements CredentialVerifiedListener
{
    /**
     * These indexes are positions modulo the adapter's real item count, so they must match the
     * order of images in the gallery's initial data source, or the centred image and the fragment
     * swapped in will disagree.
     */
    private static final int SOCIAL_INDEX_FACEBOOK = 0;
    private static final int SOCIAL_INDEX_LINKEDIN = 1;
    private static final int SOCIAL_INDEX_GOOGLE = 2;
    private static final int SOCIAL_INDEX_APPLE = 3;
    
    /**
     * Bundle keys: one says whether the gallery was showing, the other holds its selected
     * position, which is the large infinite position rather than the 0-3 index.
     */
    private static final String INSTANCE_SOCIAL_LOGIN_ACTIVE = "social_login_active";
    private static final String INSTANCE_SOCIAL_INDEX = "social_index";
    
    // Input fields
    public EditText mUsername;
    /**
     * The fields are public and are read directly by the editor-action listener and the login and
     * validation code.
     */
    public EditText mPassword;
    
    /**
     * The primary icon shows in standard mode, and the secondary icon replaces it while the social
     * gallery is showing.
     */
    private View mPrimaryAppIcon;
    private View mSecondaryAppIcon;
    /**
     * The gallery is the social-mode picker. The container holds the standard row of social
     * buttons, and each is shown in place of the other.
     */
    private EcoGallery mSocialGallery;
    private ViewGroup mSocialContainer;
    /**
     * Kept so that callers can turn infinite gallery positions into real indexes and find the
     * centre position.
     */
    private SocialGalleryAdapter mAdapter;
    private TextView mForgotPassword;
    /**
     * mButton is the main login or send-password button. Its parent is the container that the
     * forgot-password animations move.
     */
    private TextView mButton;
    private View mSignUp;
    
    // Depicts where we are in the standard credential input and the forgot password view
    private enum CredentialMode { LOGIN, FORGOT_PASSWORD }
    /**
     * Starts in LOGIN. Only changeModeAndConfigureUI changes it, and it decides both the action of
     * onLoginClicked and which validation runs.
     */
    private CredentialMode mCurrentMode = CredentialMode.LOGIN;
    
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login);
        
        // The order matters: restoreStateIfNeeded uses mSocialContainer, which is only set in
        // initAndHighlightSocialNetworkButtons, and the gallery and adapter from
        // initSocialGallery.
        initLoginFields();
        initSocialGallery();
        initAndHighlightSocialNetworkButtons();
        // The check for a logged-in account comes last, so the layout is complete even when the
        // activity finishes at once.
        restoreStateIfNeeded(savedInstanceState);
        
        // Check if the user is logged in. If they are, navigate into the App
        attemptAppLaunch();
    }
    
    private void initLoginFields()
    {
        mUsername = findViewById(R.id.email);
        mPassword = findViewById(R.id.password);
        // Lets the keyboard's Done action or a hardware Enter press submit the form just as a tap
        // on the login button would.
        mPassword.setOnEditorActionListener(new EditText.OnEditorActionListener()
        {
            @Override
            public boolean onEditorAction(
                TextView v,
                int actionId,
                KeyEvent event)
            {
                // && binds tighter than ||, so the test is Done, or a non-null Enter key-down
                // event. onLoginClicked does not use its View argument, so passing null is fine.
                if (actionId == EditorInfo.IME_ACTION_DONE ||
                    event != null &&
                    event.getAction() == KeyEvent.ACTION_DOWN &&
                    event.getKeyCode() == KeyEvent.KEYCODE_ENTER)
                {
                    onLoginClicked(null);
                    return true;
                }
                // Any other non-null key event is consumed. A null event with another action
                // returns false, so the editor's default handling runs.
                return event != null;
            }
        });
        
        // The icons and the forgot, sign-up and login views are found here so that the
        // mode-switching methods can animate and hide them later.
        mPrimaryAppIcon = findViewById(R.id.primary_app_icon);
        mSecondaryAppIcon = findViewById(R.id.secondary_app_icon);
        mForgotPassword = findViewById(R.id.forgot_pass);
        mSignUp = findViewById(R.id.signup);
        mButton = findViewById(R.id.bttn_login);
    }
    
    /**
     * Sets up the endless carousel: the adapter reports a huge count, and positions are taken
     * modulo the real item count.
     */
    private void initSocialGallery()
    {
        mSocialGallery = findViewById(R.id.gallery);
        // setUseOriginalGalleryLayout is EcoGallery's own option and is turned on here.
        mSocialGallery.setUseOriginalGalleryLayout(true);
        // Each scroll rescales the children, so items shrink as they move away from the centre.
        mSocialGallery.setGalleryScrollListener((x, y) -> scaleGalleryItems());
        
        // The adapter is also kept in mAdapter for the modulo and centre maths in the rest of the
        // activity.
        mSocialGallery.setAdapter(
            mAdapter = new SocialGalleryAdapter(this, (Integer[])mSocialGallery.getInitialDataSource()));
        mSocialGallery.setOnItemSelectedListener(new EcoGalleryAdapterView.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(
                EcoGalleryAdapterView<?> parent,
                View view,
                int position,
                long id)
            {
                LogWriter.writeLog(
                    3,
                    "LOGIN_POSITION",
                    "Here is the position: " + String.valueOf(position));
                // Selections made while the gallery is hidden are ignored, so standard mode never
                // gets a social button fragment. In social mode the index after the modulo picks
                // the fragment, and with four items position 1073741829 gives index 1.
                if (mSocialGallery.getVisibility() == View.VISIBLE)
                {
                    swapSocialLoginButtons(position % mAdapter.getActualCount());
                }
            }
    
            @Override
            public void onNothingSelected(EcoGalleryAdapterView<?> parent)
            {
        
            }
        });
    
        // Determine the correct padding values to center the gallery view. We assume the width of the
        // social list is constant
        int measuredWidth = getResources().getDisplayMetrics().widthPixels;
        // Example: if 275dp comes to 825px on a 1080px-wide screen, diff is 255.
        int diff = measuredWidth - (int)Util.dpToPixel(this, 275);
        LogWriter.writeLog(3, "LOGIN_PADDING", "Measured width: " + measuredWidth + ". Width difference: " + diff);
        // Each side gets diff / 2 (127 in the example, with integer division), which centres a
        // 275dp-wide strip of items. A screen narrower than that gives negative padding.
        mSocialGallery.setPadding(diff / 2, 0, diff / 2, 0);
    }
    
    /**
     * Rebuilds social mode without animation when the saved state says the gallery was showing.
     * Standard mode needs no work because the layout starts in that state.
     */
    private void restoreStateIfNeeded(Bundle savedInstanceState)
    {
        // getBoolean returns false when the key is absent, so a state saved without it stays in
        // standard mode.
        if (savedInstanceState != null &&
            savedInstanceState.getBoolean(INSTANCE_SOCIAL_LOGIN_ACTIVE))
        {
            mSocialContainer.setVisibility(View.INVISIBLE);
            // The gallery is made visible before setSelection, so that if the selection listener
            // fires it does not skip the fragment swap as it does for a hidden gallery.
            mSocialGallery.setVisibility(View.VISIBLE);
            mPrimaryAppIcon.setVisibility(View.INVISIBLE);
            mSecondaryAppIcon.setVisibility(View.VISIBLE);
            // The saved value is the infinite adapter position, so the gallery returns to the same
            // spot in its endless range.
            mSocialGallery.setSelection(savedInstanceState.getInt(INSTANCE_SOCIAL_INDEX));
            mForgotPassword.setVisibility(View.INVISIBLE);
            mSignUp.setVisibility(View.GONE);
            
            // Clears and disables the email and password fields and hides the login button, as
            // modifyLoginButtonForLoginType(true) does, but without swapping fragments directly.
            modifyEditTextsForLogin(true);
            mButton.setVisibility(View.INVISIBLE);
    
            // Ensure that we scale the items appropriately when restoring the state of the social network
            // gallery
            mSocialGallery.addOnLayoutChangeListener(
                new View.OnLayoutChangeListener()
                {
                    @Override
                    public void onLayoutChange(
                        View v,
                        int left,
                        int top,
                        int right,
                        int bottom,
                        int oldLeft,
                        int oldTop,
                        int oldRight,
                        int oldBottom)
                    {
                        // The listener stays attached, so the scaling is reapplied after every
                        // layout of the gallery and not only the first one after restore.
                        scaleGalleryItems();
                    }
                });
        }
    }
    
    /**
     * Scales each visible child by its distance from the gallery's horizontal centre: full size at
     * the centre, shrinking linearly with distance.
     */
    private void scaleGalleryItems()
    {
        // x is the gallery's centre, worked out from getLeft, which is its position in its parent,
        // and the child centres below are compared against it.
        final int x = mSocialGallery.getLeft() + mSocialGallery.getWidth() / 2;
        int childCount = mSocialGallery.getChildCount();
        for (int i = 0; i < childCount; ++i)
        {
            View child = mSocialGallery.getChildAt(i);
            int center = child.getLeft() + (child.getWidth() / 2);
            // Example: with x = 500, a child centred at 500 gets scale 1 and a child centred at
            // 250 gets 1 - 0.6 * 250 / 500 = 0.7. The 0.6f factor makes the whole expression float
            // arithmetic.
            float scale = 1 - (0.6f * (Math.abs(x - center)) / (x));
            child.setScaleX(scale);
            child.setScaleY(scale);
        }
    }
    
    /**
     * Finds the standard social button row and marks every child selected, which selects its
     * highlighted drawable state.
     */
    private void initAndHighlightSocialNetworkButtons()
    {
        mSocialContainer = findViewById(R.id.social_container);
        for (int i = 0, count = mSocialContainer.getChildCount(); i < count; ++i)
        {
            mSocialContainer.getChildAt(i).setSelected(true);
        }
    }
    
    /**
     * Skips the login form when AccountManager already reports a logged-in account.
     */
    private void attemptAppLaunch()
    {
        if (AccountManager.getInstance().isLoggedIn(true))
        {
            // Register for FCM to start receiving notifications. Once this is done, launch the main
            // activity
            registerForFCM();
            // FCM registration is only started here, and launchMainActivity finishes this activity
            // right after.
            launchMainActivity();
        }
    }
    
    /**
     * Saves only the social-mode flag and the gallery position. The forgot-password mode and field
     * contents are not written here.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        outState.putBoolean(INSTANCE_SOCIAL_LOGIN_ACTIVE, mSocialGallery.getVisibility() == View.VISIBLE);
        outState.putInt(INSTANCE_SOCIAL_INDEX, mSocialGallery.getSelectedItemPosition());
    }
    
    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);
    
        // Only intents carrying a data URI are OAuth redirects. Any other new intent is ignored.
        if (intent.getData() == null) return;
    
        Uri uri = intent.getData();
        // Check which authorization method completed this activity
        if (uri.toString().startsWith(Constants.CALLBACK_URL_LINKED_OAUTH))
        {
            // Find the associated fragment to forward the Uri for further processing
            Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.bttn_container);
            // The redirect goes only to the fragment currently in bttn_container, and only if it
            // is of the type the callback prefix names. Otherwise it is dropped.
            if (fragment instanceof LinkedInLoginFragment)
            {
                ((LinkedInLoginFragment)fragment).handleAuthorizationRedirect(uri);
            }
        }
        else if (uri.toString().startsWith(Constants.CALLBACK_URL_APPLE_OAUTH))
        {
            // Find the associated fragment to forward the Uri for further processing
            Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.bttn_container);
            // The Apple callback is handled the same way and needs the AppleLoginFragment to still
            // be in the container.
            if (fragment instanceof AppleLoginFragment)
            {
                ((AppleLoginFragment)fragment).handleAuthorizationRedirect(uri);
            }
        }
    }
    
    /**
     * Finishing after startActivity takes the login screen off the back stack, so Back from
     * MainActivity does not return here.
     */
    public void launchMainActivity()
    {
        Intent intent = new Intent(this, MainActivity.class);
        startActivity(intent);
        finish();
    }
    
    /**
     * For social login the fields are emptied, disabled and given a not-available hint. For
     * standard login their text is set back to what it already holds, so typed input survives the
     * switch.
     */
    private void modifyEditTextsForLogin(boolean forSocial)
    {
        mUsername.setHint(forSocial ? R.string.not_available : R.string.email);
        mPassword.setHint(forSocial ? R.string.not_available : R.string.password_hint);
        mUsername.setText(forSocial ? "" : mUsername.getText());
        mPassword.setText(forSocial ? "" : mPassword.getText());
        mUsername.setEnabled(!forSocial);
        mPassword.setEnabled(!forSocial);
    }
    
    /**
     * Switches the lower half of the form between social mode (fields disabled, login button
     * hidden, a network fragment shown) and standard mode (fragment removed).
     */
    private void modifyLoginButtonForLoginType(boolean forSocial)
    {
        modifyEditTextsForLogin(forSocial);
        // INVISIBLE rather than GONE keeps the button's space, so the layout does not jump when
        // the fragment takes its place.
        findViewById(R.id.bttn_login).setVisibility(forSocial ? View.INVISIBLE : View.VISIBLE);
        
        if (forSocial)
        {
            // Swaps directly instead of waiting for onItemSelected, because setSelection ran while
            // the gallery was still hidden and the listener would have ignored it.
            swapSocialLoginButtons(mSocialGallery.getSelectedItemPosition() % mAdapter.getActualCount());
        }
        else
        {
            // Removing the fragment leaves bttn_container empty for standard mode.
            Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.bttn_container);
            if (fragment != null)
            {
                getSupportFragmentManager().beginTransaction().remove(fragment).commit();
            }
        }
    }
    
    /**
     * Puts the login fragment for a real index (0-3) in bttn_container. Any other value does
     * nothing.
     */
    private void swapSocialLoginButtons(int position)
    {
        Fragment newFragment = null;
        switch (position)
        {
            case SOCIAL_INDEX_FACEBOOK:
                // Each case builds a fragment only if the container does not already hold that
                // type. Scrolling onto the same network again keeps the current fragment and its
                // state.
                if (!(getSupportFragmentManager().findFragmentById(R.id.bttn_container) instanceof
                    FacebookLoginFragment))
                {
                    newFragment = new FacebookLoginFragment();
                }
                break;
                
            case SOCIAL_INDEX_LINKEDIN:
                if (!(getSupportFragmentManager().findFragmentById(R.id.bttn_container) instanceof
                    LinkedInLoginFragment))
                {
                    newFragment = new LinkedInLoginFragment();
                }
                break;
                
            case SOCIAL_INDEX_GOOGLE:
                if (!(getSupportFragmentManager().findFragmentById(R.id.bttn_container) instanceof
                    GoogleLoginFragment))
                {
                    newFragment = new GoogleLoginFragment();
                }
                break;
                
            case SOCIAL_INDEX_APPLE:
                if (!(getSupportFragmentManager().findFragmentById(R.id.bttn_container) instanceof
                    AppleLoginFragment))
                {
                    newFragment = new AppleLoginFragment();
                }
                break;
        }
        // newFragment stays null when the right fragment is already present or the index has no
        // case, so no transaction is committed.
        if (newFragment != null)
        {
            getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.bttn_container, newFragment)
                .commit();
        }
    }
    
    /**
     * The same button either logs in or requests a temporary password, depending on mCurrentMode.
     * Validation failures show a toast and stop here.
     */
    public void onLoginClicked(View v)
    {
        switch (mCurrentMode)
        {
            case LOGIN:
                if (areCredentialsValid())
                {
                    // Username and password go to the server as typed, untrimmed. Only the
                    // forgot-password path trims.
                    performLogin(mUsername.getText().toString(), mPassword.getText().toString());
                }
                break;
                
            case FORGOT_PASSWORD:
                if (areCredentialsValid())
                {
                    requestTemporaryPassword(mUsername.getText().toString().trim());
                }
                break;
        }
    }
    
    /**
     * Registration runs as a separate activity. Its RESULT_OK comes back through onActivityResult
     * with REQ_CODE_REGISTER.
     */
    public void onSignUpClicked(View v)
    {
        // The register screen slides up from the bottom while this screen stays still.
        startActivityForResult(new Intent(this, RegisterActivity.class), Constants.REQ_CODE_REGISTER);
        overridePendingTransition(R.anim.slide_in_bottom_to_top_200, R.anim.stationary_200);
    }
    
    /**
     * Each social button centres the gallery on its own index and switches to social mode.
     */
    public void onFacebookClicked(View v)
    {
        showSocialLoginFromStandard(SOCIAL_INDEX_FACEBOOK);
    }
    
    public void onLinkedInClicked(View v)
    {
        showSocialLoginFromStandard(SOCIAL_INDEX_LINKEDIN);
    }
    
    public void onGoogleClicked(View v)
    {
        showSocialLoginFromStandard(SOCIAL_INDEX_GOOGLE);
    }
    
    public void onAppleClicked(View v)
    {
        showSocialLoginFromStandard(SOCIAL_INDEX_APPLE);
    }
    
    /**
     * Tapping the app icon while in social mode returns to the standard email and password form.
     */
    public void onMaskClicked(View v)
    {
        showStandardLoginFromSocial();
    }
    
    /**
     * Changes from the social button row to the gallery in two stages, each taking half the short
     * animation time. The row and the primary icon slide out, then their end listeners reveal the
     * gallery and the secondary icon, which slide in and scale up.
     */
    private void showSocialLoginFromStandard(int index)
    {
        // Center the gallery on the chosen social network
        mSocialGallery.setSelection(mAdapter.getInfiniteCenter() + index);
        
        // Attempt to apply an animation to the views
        final int duration = getResources().getInteger(android.R.integer.config_shortAnimTime);
        
        // Prepare animations for the social login container and gallery view
        final float containerScaleY = mSocialContainer.getHeight() / (float)mSocialGallery.getHeight();
        // The ratios make the gallery start at the container's size and grow to its own. For
        // example, a 300px container and a 600px gallery give a start scale of 0.5. Hidden views
        // use INVISIBLE, so these sizes are still measured.
        final float containerScaleX = mSocialContainer.getWidth() / (float)mSocialGallery.getWidth();
    
        // Parent and Child animation sets
        final AnimationSet galleryAnimation = new AnimationSet(true);
        galleryAnimation.addAnimation(
            AnimationHelper.createHorizontalSlideIn(false, duration / 2, Animation.RELATIVE_TO_SELF));
        // Scaling around the centre (pivot 0.5 relative to self) keeps the gallery centred while
        // it grows.
        galleryAnimation.addAnimation(
            new ScaleAnimation(
                containerScaleX,
                1,
                containerScaleY,
                    1,
                Animation.RELATIVE_TO_SELF,
                .5f,
                Animation.RELATIVE_TO_SELF,
                .5f));
        // The set's duration overrides the children, so the slide and the scale both run for half
        // the short animation time.
        galleryAnimation.setDuration(duration / 2);
        galleryAnimation.setAnimationListener(
            new AnimationHelper.BaseAnimationListener()
            {
                @Override
                public void onAnimationEnd(Animation animation)
                {
                    // Posted so that the child scaling runs after the gallery has laid out its
                    // children following the animation.
                    mSocialGallery.post(LoginActivity.this::scaleGalleryItems);
                }
            });
        
        // When the row finishes sliding out, its listener hides it with INVISIBLE, shows the
        // gallery and starts the gallery's entrance. This is why galleryAnimation is built first.
        final Animation socialContainerAnimation = AnimationHelper.createHorizontalSlideOut(true,
            duration / 2,
            Animation.RELATIVE_TO_SELF);
        socialContainerAnimation.setAnimationListener(
            new AnimationHelper.BaseAnimationListener()
            {
                @Override
                public void onAnimationEnd(Animation animation)
                {
                    mSocialContainer.clearAnimation();
                    mSocialContainer.setVisibility(View.INVISIBLE);
                    mSocialGallery.setVisibility(View.VISIBLE);
                    mSocialGallery.startAnimation(galleryAnimation);
                }
            });
        
        // Prepare animations for the primary icon if it will be extracted from view
        final float selectedIconScaleY = mPrimaryAppIcon.getHeight() / (float)mSecondaryAppIcon.getHeight();
        // Same idea as the gallery: the secondary icon starts at the primary icon's size and
        // scales to its own.
        final float selectedIconScaleX = mPrimaryAppIcon.getWidth() / (float)mSecondaryAppIcon.getWidth();
    
        // Parent and Child animation sets
        final AnimationSet secondaryIconAnimation = new AnimationSet(true);
        secondaryIconAnimation.addAnimation(
            AnimationHelper.createHorizontalSlideIn(true, duration / 2, Animation.RELATIVE_TO_SELF));
        secondaryIconAnimation.addAnimation(
            new ScaleAnimation(
                selectedIconScaleX,
                1,
                    selectedIconScaleY,
                1,
                Animation.RELATIVE_TO_SELF,
                .5f,
                Animation.RELATIVE_TO_SELF,
                .5f));
        secondaryIconAnimation.setDuration(duration / 2);
        
        final Animation primaryIconAnimation = AnimationHelper.createHorizontalSlideOut(false,
            duration / 2,
            Animation.RELATIVE_TO_SELF);
        // Chains the icon swap just as the container-to-gallery swap is chained above.
        primaryIconAnimation.setAnimationListener(new AnimationHelper.BaseAnimationListener() {
            @Override
            public void onAnimationEnd(Animation animation)
            {
                mPrimaryAppIcon.clearAnimation();
                mPrimaryAppIcon.setVisibility(View.INVISIBLE);
                mSecondaryAppIcon.setVisibility(View.VISIBLE);
                mSecondaryAppIcon.startAnimation(secondaryIconAnimation);
            }
        });
        
        // Start the animations
        mSocialContainer.startAnimation(socialContainerAnimation);
        mPrimaryAppIcon.startAnimation(primaryIconAnimation);
        // Forgot-password and sign-up fade out over the full duration while the two-stage swaps
        // run.
        mForgotPassword.startAnimation(
            AnimationHelper.createAlphaAnimation(
                mForgotPassword,
                1,
                0,
                View.INVISIBLE,
                duration));
        mSignUp.startAnimation(AnimationHelper.createAlphaAnimation(mSignUp, 1, 0, duration));
        
        // Called straight away, not when the animations end, so the fields are disabled and the
        // matching fragment is shown from the start.
        modifyLoginButtonForLoginType(true);
    }
    
    /**
     * Reverses showSocialLoginFromStandard: the secondary icon and the gallery slide out, then
     * their listeners bring back the primary icon and the social button row, scaled from the size
     * of the view they replace.
     */
    private void showStandardLoginFromSocial()
    {
        // Attempt to apply an animation to the views
        final int duration = getResources().getInteger(android.R.integer.config_shortAnimTime);
    
        // Prepare animations for the selected logo
        final float primaryIconScaleY = mSecondaryAppIcon.getHeight() / (float)mPrimaryAppIcon.getHeight();
        // The ratios run the other way here, the secondary size over the primary size, so the
        // primary icon starts at the secondary icon's size.
        final float primaryIconScaleX = mSecondaryAppIcon.getWidth() / (float)mPrimaryAppIcon.getWidth();
    
        // Parent and Child animation sets
        final AnimationSet primaryIconAnimation = new AnimationSet(true);
        primaryIconAnimation.addAnimation(
            AnimationHelper.createHorizontalSlideIn(false, duration / 2, Animation.RELATIVE_TO_SELF));
        primaryIconAnimation.addAnimation(
            new ScaleAnimation(
                primaryIconScaleX,
                1,
                    primaryIconScaleY,
                1,
                Animation.RELATIVE_TO_SELF,
                .5f,
                Animation.RELATIVE_TO_SELF,
                .5f));
        // Half durations again make the slide-out plus slide-in add up to one short animation
        // time.
        primaryIconAnimation.setDuration(duration / 2);
        
        Animation secondaryIconAnimation = AnimationHelper.createHorizontalSlideOut(true,
            duration / 2,
            Animation.RELATIVE_TO_SELF);
        secondaryIconAnimation.setAnimationListener(new AnimationHelper.BaseAnimationListener() {
            @Override
            public void onAnimationEnd(Animation animation)
            {
                mSecondaryAppIcon.clearAnimation();
                mSecondaryAppIcon.setVisibility(View.INVISIBLE);
                mPrimaryAppIcon.setVisibility(View.VISIBLE);
                mPrimaryAppIcon.startAnimation(primaryIconAnimation);
            }
        });
        
        // Prepare animations for the social login container and gallery view
        final float containerScaleY = mSocialGallery.getHeight() / (float)mSocialContainer.getHeight();
        // The container starts at the gallery's size, and the gallery keeps its size because it is
        // only made INVISIBLE.
        final float containerScaleX = mSocialGallery.getWidth() / (float)mSocialContainer.getWidth();
    
        // Parent and Child animation sets
        final AnimationSet socialContainerAnimation = new AnimationSet(true);
        socialContainerAnimation.addAnimation(
            AnimationHelper.createHorizontalSlideIn(true, duration / 2, Animation.RELATIVE_TO_SELF));
        socialContainerAnimation.addAnimation(
            new ScaleAnimation(
                containerScaleX,
                1,
                containerScaleY,
                1,
                Animation.RELATIVE_TO_SELF,
                .5f,
                Animation.RELATIVE_TO_SELF,
                .5f));
        socialContainerAnimation.setDuration(duration / 2);
        
        Animation socialGalleryAnimation = AnimationHelper.createHorizontalSlideOut(false,
            duration / 2,
            Animation.RELATIVE_TO_SELF);
        // When the gallery finishes sliding out, it is hidden and the button row is shown and
        // animated in.
        socialGalleryAnimation.setAnimationListener(
            new AnimationHelper.BaseAnimationListener()
            {
                @Override
                public void onAnimationEnd(Animation animation)
                {
                    mSocialGallery.clearAnimation();
                    mSocialGallery.setVisibility(View.INVISIBLE);
                    mSocialContainer.setVisibility(View.VISIBLE);
                    mSocialContainer.startAnimation(socialContainerAnimation);
                }
            });
        
        // Start the animations
        mSecondaryAppIcon.startAnimation(secondaryIconAnimation);
        mSocialGallery.startAnimation(socialGalleryAnimation);
        // Made visible before their fade-in starts, because the fade-out in social mode may have
        // left them hidden.
        mForgotPassword.setVisibility(View.VISIBLE);
        mSignUp.setVisibility(View.VISIBLE);
        mForgotPassword.startAnimation(AnimationHelper.createAlphaAnimation(mForgotPassword, 0, 1, duration));
        mSignUp.startAnimation(AnimationHelper.createAlphaAnimation(mSignUp, 0, 1, duration));
        
        // Removes the social fragment and enables the fields again with their text intact.
        modifyLoginButtonForLoginType(false);
    }
    
    /**
     * The same link toggles both ways, and its label is swapped by changeModeAndConfigureUI.
     */
    public void onForgotPasswordClicked(View v)
    {
        if (mCurrentMode == CredentialMode.LOGIN)
        {
            showForgotPasswordFromStandard();
        }
        else
        {
            showStandardLoginFromForgotPassword();
        }
    }
    
    /**
     * Slides the password field off to the left by its own width. When that ends, the field is
     * hidden and the username and the button container each move half the password height toward
     * each other to close the gap.
     */
    private void showForgotPasswordFromStandard()
    {
        final int duration = getResources().getInteger(android.R.integer.config_shortAnimTime);
        
        // ViewPropertyAnimator keeps its listener between animate() calls on the same view, so
        // showStandardLoginFromForgotPassword clears this one with setListener(null).
        mPassword.animate().translationX(-mPassword.getWidth()).setListener(new AnimatorListenerAdapter()
        {
            @Override
            public void onAnimationEnd(Animator animation)
            {
                mPassword.setVisibility(View.INVISIBLE);
                View buttonContainer = (View)mButton.getParent();
                mUsername.animate().yBy(mPassword.getHeight() / 2).setDuration(duration);
                // Clears the listener that showStandardLoginFromForgotPassword may have left on
                // the button container, so that its password reveal does not fire here.
                buttonContainer.animate().yBy(-mPassword.getHeight() / 2).setDuration(duration)
                    .setListener(null);
            }
        }).setDuration(duration);
        
        // The mode changes at once and does not wait for the animation. A tap during the animation
        // already uses forgot-password validation.
        changeModeAndConfigureUI(CredentialMode.FORGOT_PASSWORD);
    }
    
    /**
     * Undoes the forgot-password layout: the username and the button container move back by half
     * the password height, then the password is shown and slides back to translation 0.
     */
    private void showStandardLoginFromForgotPassword()
    {
        final int shortAnimationDuration = getResources().getInteger(android.R.integer.config_shortAnimTime);
        
        View buttonContainer = (View)mButton.getParent();
        // The offsets are exactly the reverse of those in showForgotPasswordFromStandard, so
        // running the two in turn leaves the views where they started.
        mUsername.animate().yBy(-mPassword.getHeight() / 2).setDuration(shortAnimationDuration);
        buttonContainer.animate().yBy(mPassword.getHeight() / 2).setDuration(shortAnimationDuration).setListener(
            new AnimatorListenerAdapter()
            {
                @Override
                public void onAnimationEnd(Animator animation)
                {
                    mPassword.setVisibility(View.VISIBLE);
                    // Clearing the listener stops the next animate() on the password, the
                    // slide-out, from running this reveal again.
                    mPassword.animate().translationX(0).setDuration(shortAnimationDuration).setListener(null);
                }
            });
        
        changeModeAndConfigureUI(CredentialMode.LOGIN);
    }
    
    /**
     * Keeps all mode-dependent text and visibility in one place: the link label, the button label,
     * and the social row and sign-up, which are GONE in forgot-password mode.
     */
    private void changeModeAndConfigureUI(CredentialMode mode)
    {
        mCurrentMode = mode;
        
        mForgotPassword.setText(mode == CredentialMode.LOGIN
            ? R.string.forgot_password
            : R.string.back_to_login);
        mButton.setText(mCurrentMode == CredentialMode.LOGIN
            ? R.string.log_in
            : R.string.send_password);
        // GONE here means the social buttons cannot be tapped while a password reset is being
        // requested.
        mSocialContainer.setVisibility(mCurrentMode == CredentialMode.LOGIN ? View.VISIBLE : View.GONE);
        mSignUp.setVisibility(mCurrentMode == CredentialMode.LOGIN ? View.VISIBLE : View.GONE);
    }
    
    /**
     * Runs the validator for the current mode. Each one shows a toast for the first problem it
     * finds and returns false.
     */
    public boolean areCredentialsValid()
    {
        if (mCurrentMode == CredentialMode.LOGIN)
        {
            return areLoginCredentialsValid();
        }
        else
        {
            return areForgotPasswordCredentialsValid();
        }
    }
    
    /**
     * The checks run in order, empty fields first, then the username format, then password length,
     * so only one error toast appears.
     */
    private boolean areLoginCredentialsValid()
    {
        boolean areValid = false;
        // length() counts raw characters, so a field of only spaces passes this check.
        if (mUsername.length() == 0 || mPassword.length() == 0)
        {
            Toast.makeText(this, R.string.error_empty_fields, Toast.LENGTH_LONG).show();
        }
        else if (!NumberUtil.isInteger(mUsername.getText().toString()) &&
            !isEmailValid(mUsername.getText().toString()))
        {
            // The username is accepted if it is all digits as checked by NumberUtil.isInteger, or
            // a valid email. Anything else gets the invalid-email toast.
            Toast.makeText(this, R.string.error_email_invalid, Toast.LENGTH_LONG).show();
        }
        else if (mPassword.length() < 6)
        {
            // Passwords need at least 6 characters: "abcde" fails here and "abcdef" passes.
            Toast.makeText(this, R.string.error_short_password, Toast.LENGTH_LONG).show();
        }
        else
        {
            areValid = true;
        }
        return areValid;
    }
    
    /**
     * Forgot-password accepts only an email, so a numeric username that is fine for login is
     * rejected here.
     */
    private boolean areForgotPasswordCredentialsValid()
    {
        boolean areValid = false;
        if (mUsername.length() == 0)
        {
            Toast.makeText(this, R.string.error_email_empty, Toast.LENGTH_LONG).show();
        }
        else if (!isEmailValid(mUsername.getText().toString()))
        {
            // The check runs on the untrimmed text, so trailing spaces fail the regex even though
            // the request trims them.
            Toast.makeText(this, R.string.error_email_invalid, Toast.LENGTH_LONG).show();
        }
        else
        {
            areValid = true;
        }
        return areValid;
    }
    
    public boolean isEmailValid(String email)
    {
        // The pattern is compiled again on every call.
        Pattern r = Pattern.compile("^[\\w\\.-]+@([\\w\\-]+\\.)+[A-Z]{2,}$", Pattern.CASE_INSENSITIVE);
        return r.matcher(email).matches();
    }
    
    /**
     * Shows a progress dialog and sends the credentials through EntityRetrofitClient. Both
     * callbacks hide the dialog before anything else.
     */
    public void performLogin(String username, String password)
    {
        Application.get().showProgress(this, null, getString(R.string.progress_login));
        EntityRetrofitClient.getInstance().login(username,
            password,
            new RetrofitResponseHandlers.JSONResponseHandler()
            {
                @Override
                public void onSuccess(final JSONObject jsonObject)
                {
                    Application.get().hideProgress();
                    
                    // The response must hold an "entity" object, and its reset_password flag picks
                    // between forcing a password reset and finishing the login.
                    final JSONObject entityJson = jsonObject.optJSONObject("entity");
    
                    // Determine whether the Entity has been given a temporary password. If they
                    // are, navigate them to the Reset Password activity
                    if (entityJson.optBoolean("reset_password"))
                    {
                        // The typed password goes to the reset screen as the temporary one, and
                        // the result returns through onActivityResult with request code 1015.
                        startActivityForResult(new Intent(LoginActivity.this, ResetPasswordActivity.class).putExtra(
                                "com.jalmetor.EXTRA_ENTITY",
                                username)
                                .putExtra("com.jalmetor.EXTRA_TEMP_PASSWORD", password),
                            1015);
                    }
                    else
                    {
                        // Any exception from storing the entity keeps the user on this screen with
                        // a message.
                        try
                        {
                            // storeEntity saves the returned JSON through AccountManager, and its
                            // global id becomes the entity id the app is set up for.
                            onLoginComplete(AccountManager.getInstance().storeEntity(entityJson).getGlobalId());
                        }
                        catch (Exception e)
                        {
                            // Any exception from storeEntity or the steps after it keeps the user
                            // here with a generic error.
                            Toast.makeText(LoginActivity.this, R.string.error_unable_to_log_in_at_this_time, Toast.LENGTH_LONG).show();
                        }
                    }
                }
        
                // Only a non-empty server message is shown. Otherwise the failure passes silently
                // once the dialog is hidden.
                @Override
                public void onFailure(
                    int statusCode,
                    String responseString,
                    JSONObject jsonObject)
                {
                    Application.get().hideProgress();
                    if (!TextUtils.isEmpty(responseString))
                    {
                        Toast.makeText(LoginActivity.this, responseString, Toast.LENGTH_LONG).show();
                    }
                }
        });
    }
    
    /**
     * Asks the server to send reset instructions to the given address. The trimmed username
     * arrives as mEntity.
     */
    private void requestTemporaryPassword(final String mEntity)
    {
        Application.get().showProgress(
            this,
            null,
            this.getString(R.string.progress_create_temp_password));
        EntityRetrofitClient.getInstance().forgotPassword(mEntity,
                new RetrofitResponseHandlers.JSONResponseHandler()
                {
                    @Override
                    public void onSuccess(JSONObject response)
                    {
                        Application.get().hideProgress();
                        // A success switches back to the login form before the toast that names
                        // the address.
                        showStandardLoginFromForgotPassword();
                        Toast.makeText(
                            LoginActivity.this,
                            getString(R.string.instructions_to_reset_your_password_were_sent_to_the_email_address,
                            mEntity),
                            Toast.LENGTH_LONG).show();
                    }
    
                    @Override
                    public void onFailure(
                        int statusCode,
                        String responseString,
                        JSONObject jsonObject)
                    {
                        Application.get().hideProgress();
                        // As with login, an empty failure message gives no toast.
                        if (!TextUtils.isEmpty(responseString))
                        {
                            Toast.makeText(LoginActivity.this, responseString, Toast.LENGTH_LONG).show();
                        }
                    }
                });
    }
    
    /**
     * Shared by password login and the register and reset-password results.
     */
    private void onLoginComplete(long entityId)
    {
        configureAppForEntityAndLaunchMainActivity(entityId);
        // The contacts fetch starts after MainActivity is launched and this activity is finishing.
        // It goes through the client's shared instance and passes null.
        fetchContacts();
    }
    
    /**
     * Schedules the FCM registration job with either the stored registration id or a newly fetched
     * Firebase token. The boolean passed differs between the two cases.
     */
    private void registerForFCM()
    {
        String regId = FCMRegistrar.getRegistrationId(this);
        // An empty stored id means none is saved yet, so the token is fetched from Firebase
        // asynchronously.
        if (regId.equals(""))
        {
            FirebaseInstanceId.getInstance()
                .getInstanceId()
                .addOnCompleteListener(
                    task ->
                    {
                        // A failed token request schedules nothing, and the next call tries again
                        // because the stored id is still empty.
                        if (task.isSuccessful())
                        {
                            FCMRegistrationJobService.scheduleStandardJob(this, task.getResult().getToken(), true);
                        }
                    });
        }
        else
        {
            // A stored id is reused and passed with false.
            FCMRegistrationJobService.scheduleStandardJob(this, regId, false);
        }
    }
    
    /**
     * A RESULT_OK from register or reset-password carries the logged-in TempEntity, and its mId
     * finishes the login just as a password login does.
     */
    @Override
    public void onActivityResult(
        int requestCode,
        int resultCode,
        Intent data)
    {
        // Results with other request codes or non-OK result codes only reach super.
        if (resultCode == Activity.RESULT_OK &&
            (requestCode == Constants.REQ_CODE_REGISTER ||
                requestCode == Constants.REQ_CODE_RESET_PASSWORD))
        {
            // A missing entity extra gives a generic error toast instead of logging in.
            TempEntity entity = data.getParcelableExtra("com.jalmetor.EXTRA_ENTITY");
            if (entity == null)
            {
                Toast.makeText(this, R.string.error_something_went_wrong_try_again_later, Toast.LENGTH_LONG)
                    .show();
            }
            else
            {
                onLoginComplete(entity.mId);
            }
        }
        // super runs after the handling here, so fragments in this activity still get their
        // results.
        super.onActivityResult(requestCode, resultCode, data);
    }
    
    /**
     * Called by the social login fragments once their credentials are verified, and ends the same
     * way as onLoginComplete.
     */
    @Override
    public void onSocialLoginComplete(long globalId)
    {
        configureAppForEntityAndLaunchMainActivity(globalId);
        fetchContacts();
    }
    
    private void fetchContacts()
    {
        ContactRetrofitClient.getInstance().fetchContacts(null);
    }
    
    /**
     * The entity id is stored before FCM registration and post-login setup, and MainActivity is
     * launched last, which finishes this activity.
     */
    private void configureAppForEntityAndLaunchMainActivity(long entityId)
    {
        AccountManager.getInstance().setEntityId(entityId);
        registerForFCM();
        Application.get().performPostLoginSetup(true);
        launchMainActivity();
    }
    
    /**
     * Hooks for ThemedActivity: this screen opts into theming.
     */
    @Override
    protected boolean isThemed()
    {
        return true;
    }
    
    /**
     * Asks ThemeManager for the named theme, always passing false as the second argument.
     */
    @Override
    protected int getTheme(String themeName)
    {
        return ThemeManager.getInstance().getTheme(themeName, false);
    }
    
    /**
     * Makes a short list of image resource ids look endless: the count becomes Integer.MAX_VALUE
     * and every position wraps onto a real item.
     */
    private static class SocialGalleryAdapter extends ArrayAdapter<Integer>
    {
        public SocialGalleryAdapter(Context context, Integer[] objects)
        {
            // Resource 0 is passed because getView inflates its own item layout and never uses the
            // base class's.
            super(context, 0, objects);
        }
    
        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            // A recycled row is reused as it is. A new one is inflated without being attached, and
            // the gallery adds it.
            convertView = (convertView == null ? LayoutInflater.from(getContext())
                .inflate(R.layout.login_carousel_item, parent, false) : convertView);
    
            // Map the infinite position onto the actual items
            final int actualPosition = Math.abs(position % super.getCount());
    
            // Set up the image views
            ((ImageView)convertView.findViewById(R.id.image)).setScaleType(
                ImageView.ScaleType.FIT_CENTER);
            ((ImageView)convertView.findViewById(R.id.image)).setImageResource(getItem(actualPosition));
            // The tag holds the real index (0-3) rather than the large infinite position.
            convertView.setTag(actualPosition);
    
            return convertView;
        }
        
        @Override
        public int getCount()
        {
            // Duplicate items in an infinite scroll when there are more than 1 actual item
            int actualCount = getActualCount();
            // A single item, or none, is not repeated, so those lists keep their real count.
            return actualCount > 1
                ? Integer.MAX_VALUE
                : actualCount;
        }
    
        /**
         * Returns the number of real items, which callers use for the modulo that maps infinite
         * positions back to real indexes.
         */
        public int getActualCount()
        {
            return super.getCount();
        }
    
        /**
         * Returns a position near the middle of the endless range that is a multiple of the real
         * count, so adding a real index selects that item with room to scroll both ways.
         */
        public int getInfiniteCenter()
        {
            // Integer.MAX_VALUE becomes 2147483648f as a float, so center is 1073741824.
            int center = Math.round(Integer.MAX_VALUE / 2f);
            // With four items 1073741824 % 4 is 0, giving 1073741828. With three items the
            // remainder is 1, giving 1073741826, which is also a multiple of 3.
            return center + (getActualCount() - (center % getActualCount()));
        }
    }
}
