/*
 * Builds the screen for creating a new channel, or a group chat when the selected place is the
 * "anywhere" place, and for editing an existing one. onCreate reads the selected place and keeps a
 * prepopulated channel from the arguments only if it belongs to that place. onActivityCreated then
 * fills the form with defaults or with the channel's values, and applies the anywhere layout last.
 * The guideline flag and the invite list are kept in view tags: setGuidelines and setInvites are
 * public and write them, and they are read back when saving. On save, the fields are validated and
 * only the changed values are collected into a map. That map goes to ChannelRetrofitClient, and
 * the activity is finished on success.
 */
package com.jalmetor.mask.chatroom.channels;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.method.PasswordTransformationMethod;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.jalmetor.library.ErrorCodes;
import com.jalmetor.library.core.fragments.SimpleDialogFragment;
import com.jalmetor.library.helper.AnimationHelper;
import com.jalmetor.mask.Application;
import com.jalmetor.mask.Constants;
import com.jalmetor.mask.R;
import com.jalmetor.mask.activities.BaseActivity;
import com.jalmetor.mask.credentials.AccountManager;
import com.jalmetor.mask.credentials.AccountVerificationHelper;
import com.jalmetor.mask.glide.GlideApp;
import com.jalmetor.mask.helper.FlagHelper;
import com.jalmetor.mask.location.PlaceHelper;
import com.jalmetor.mask.media.GalleryActivity;
import com.jalmetor.mask.net.ChannelRetrofitClient;
import com.jalmetor.mask.net.NotificationRetrofitClient;
import com.jalmetor.mask.net.RetrofitResponseHandlers;
import com.jalmetor.mask.objects.AttachmentResource;
import com.jalmetor.mask.objects.TempAnonymousEntity;
import com.jalmetor.mask.objects.TempChannel;
import com.jalmetor.mask.objects.TempCheckIn;
import com.jalmetor.mask.util.ActivityUtil;
import com.jalmetor.mask.util.media.MediaUtil;
import com.jalmetor.mask.widgets.TextWatcherAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The fragment needs an arguments bundle, because onCreate reads it without a null check. The
 * hosting activity must implement ChannelModifierDelegate, which is checked in onAttach.
 */
public class ChannelModifierFragment extends Fragment {

    /**
     * Arrow-click directions stored in mLastAccessTypeDirection. Only FORWARD_ANIMATION makes
     * AnimationHelper build forward-sliding animations.
     */
    private static final int FORWARD_ANIMATION = 1;
    private static final int BACKWARD_ANIMATION = -1;
    /**
     * Character limit for the purpose field. Its counter starts at this value, and
     * wereCharacterLimitationsMet refuses to save above it.
     */
    private static final int PURPOSE_MAX = 200;

    private ChannelModifierDelegate mDelegate;
    /**
     * Read from the name counter's own text color in configureFields, before any edit can recolor
     * it. The warning color replaces it once 15 or fewer characters remain.
     */
    int mCounterDefaultColor;
    int mCounterWarningColor;

    /**
     * Not {@code null} if this is actually a modification rather than a creation request.
     */
    TempChannel mExistingChannel;
    long mEntityId;
    /**
     * Starts at 0, which matches neither direction, so the first arrow click always installs slide
     * animations.
     */
    int mLastAccessTypeDirection;
    /**
     * True from the moment a create or update request is sent until its callback runs.
     * onPrepareOptionsMenu reads it through isSavingRequest.
     */
    boolean mSavingRequest;
    /**
     * True when the selected place is the anywhere place. This switches the texts to group chat
     * wording, allows 30-character names, skips the name filter and hides the access and guideline
     * rows.
     */
    boolean mAnywhere;
    /**
     * The place selected when the fragment was created. It is used to match the existing channel,
     * as the request target, to check that the user is still checked in, and in the invite
     * selector.
     */
    TempCheckIn mInitialTempCheckIn;

    ImageView mImageView;
    TextView mImageOverlay;
    /**
     * Null means no custom picture. Otherwise it holds either the existing avatar's media URL or a
     * URI picked from the camera or gallery.
     */
    Uri mImageUri;
    TextView mName;
    TextView mNameCounter;
    ViewFlipper mAccessTypeFlipper;
    TextView mAccessTypeFinePrint;
    View mPasscodeContainer;
    TextView mPasscode;
    View mPasscodeGuardButton;
    /**
     * Becomes true only through passcode edits made after binding, or through clearPasscode.
     * getModifiedChannelValues sends the passcode when editing only if this flag is set.
     */
    boolean mPasscodeModified;
    TextView mPurposeLabel;
    TextView mPurpose;
    TextView mPurposeCounter;
    TextView mGuidelines;
    TextView mInvite;

    public interface ChannelModifierDelegate {
        public void launchGuidelineSelector(View view, int currentGuidelineFlag);
        public void launchInvitationSelector(View view, List<TempAnonymousEntity> currentlyInvited,
                                             TempCheckIn initialTempCheckIn);
    }

    /**
     * mInitialTempCheckIn must be set before initializeExistingChannel runs, because the
     * comparison there uses it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //note - existingChannel may be non-null from getArguments()

        mEntityId = AccountManager.getInstance().getEntityId();
        mInitialTempCheckIn = PlaceHelper.getSelectedPlace();
        mAnywhere = PlaceHelper.isAnywherePlaceIdentifier(mInitialTempCheckIn.getIdentifier());

        initializeExistingChannel();
    }

    /**
     * Uses the channel only when a check-in built from its place id and type equals the selected
     * place. Otherwise mExistingChannel stays null, and the screen creates a new channel instead
     * of editing.
     */
    private void initializeExistingChannel() {
        TempChannel existingChannel =
                getArguments().getParcelable("com.jalmetor.EXTRA_PREPOPULATED_DATA");
        if (existingChannel != null) {
            TempCheckIn channelCheckIn = new TempCheckIn(existingChannel.mPlaceId, existingChannel.mPlaceType);
            if (channelCheckIn.equals(mInitialTempCheckIn)) {
                mExistingChannel = existingChannel;
            }
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Rethrows with a message naming the activity, so a host that lacks the delegate fails on
        // attach rather than on the first selector click.
        try {
            mDelegate = (ChannelModifierDelegate) activity;
        } catch (ClassCastException exception) {
            throw new ClassCastException(activity.toString() + " must implement ChannelModifierDelegate");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.channel_modifier, container, false);
        mImageView = (ImageView) root.findViewById(R.id.image);
        mImageOverlay = (TextView) root.findViewById(R.id.image_overlay);
        mName = (TextView) root.findViewById(R.id.name);
        mNameCounter = (TextView) root.findViewById(R.id.name_counter);
        mAccessTypeFlipper = (ViewFlipper) root.findViewById(R.id.access_flipper);
        mAccessTypeFinePrint = (TextView) root.findViewById(R.id.access_type_fine_print);
        mPasscodeContainer = root.findViewById(R.id.passcode_container);
        mPasscode = (TextView) mPasscodeContainer.findViewById(R.id.passcode);
        mPasscodeGuardButton = mPasscodeContainer.findViewById(R.id.bttn_passcode_guard);
        mPurposeLabel = (TextView) root.findViewById(R.id.purpose_label);
        // The purpose input is looked up inside the label's parent view, so the layout must keep
        // the two as siblings.
        mPurpose = (TextView) ((View) mPurposeLabel.getParent()).findViewById(R.id.purpose);
        mPurposeCounter = (TextView) root.findViewById(R.id.purpose_counter);
        mGuidelines = (TextView) root.findViewById(R.id.guidelines);
        mInvite = (TextView) root.findViewById(R.id.invite);

        return root;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // The order matters. configureFields captures the counter colors and attaches the text
        // watchers before bindExistingChannel sets any text. applyAnywhereTransformation runs last
        // so that it can override the access type and guidelines set before it.
        super.onActivityCreated(savedInstanceState);

        // mExistingChannel is already settled in onCreate, so the title can choose between the
        // create and modify wording here.
        updateTitle();
        setHasOptionsMenu(true);
        configureFields();

        // Every path calls setGuidelines at least once, so mGuidelines always has an Integer tag
        // before getModifiedChannelValues casts it.
        if (mExistingChannel == null) {
            setAccessType(Constants.CHANNEL_ACCESS_TYPE_PUBLIC);
            setGuidelines(Constants.GUIDELINE_DEFAULT);
        } else {
            bindExistingChannel();
        }

        if (mAnywhere) {
            applyAnywhereTransformation();
        }
    }

    private void configureFields() {
        mImageView.setImageResource(getStockImageResource());
        mImageView.setOnClickListener(view -> onImageClicked(view));
        getView().findViewById(R.id.bttn_camera).setOnClickListener(view -> onCameraClicked(view));

        TextView nameLabel = (TextView) getView().findViewById(R.id.name_label);

        // Recolors only the last character of the name label, the final index range of length one.
        ForegroundColorSpan fcs = new ForegroundColorSpan(Color.parseColor("#3399ff"));
        SpannableString spannableString = new SpannableString(nameLabel.getText());
        spannableString.setSpan(fcs, spannableString.length() - 1, spannableString.length(), 0);
        nameLabel.setText(spannableString);
        nameLabel.setOnClickListener(view -> onLabelClicked(view));

        // Updates the remaining-character counter on every change, including the setText calls
        // made while binding an existing channel.
        mName.addTextChangedListener(new TextWatcherAdapter() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                updateCharacterCount(mName, mNameCounter);
            }
        });

        // The filter depends on mAnywhere, which onCreate has already set. The counter starts at
        // the full maximum for the current mode.
        addNameFilter();
        mNameCounter.setText(String.valueOf(getNameCharacterMax()));

        ((View) mAccessTypeFlipper.getParent()).findViewById(R.id.left).setOnClickListener(view -> onAccessTypeLeftClicked(view));
        ((View) mAccessTypeFlipper.getParent()).findViewById(R.id.right).setOnClickListener(view -> onAccessTypeRightClicked(view));;

        ((View) mPasscode.getParent()).findViewById(R.id.passcode_label).setOnClickListener(view -> onLabelClicked(view));
        mPasscode.setTransformationMethod(new PasswordTransformationMethod());
        mPasscodeGuardButton.setOnClickListener(view -> onPasscodeGuardClicked(view));

        mPurposeLabel.setOnClickListener(view -> onLabelClicked(view));
        mPurpose.addTextChangedListener(new TextWatcherAdapter() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                updateCharacterCount(mPurpose, mPurposeCounter);
            }
        });
        mPurposeCounter.setText(String.valueOf(PURPOSE_MAX));
        ((View) mGuidelines.getParent()).setOnClickListener(view -> onGuidelinesClicked(view));
        ((View) mInvite.getParent()).setOnClickListener(view -> onInviteClicked(view));

        mCounterDefaultColor = mNameCounter.getCurrentTextColor();
        mCounterWarningColor = Color.parseColor("#CC3333");
    }

    /**
     * Returns early in anywhere mode, so group chat names may contain spaces, capitals and any
     * other characters.
     */
    private void addNameFilter() {
        if (mAnywhere) {
            return;
        }

        // Strips every character outside the pattern's allowed set and lowercases the rest. Typing
        // "A" becomes "a" with no toast, because lowercasing alone does not count as invalid.
        // Typing "a b" becomes "ab" and shows the invalid-character toast. Returning null keeps
        // the source unchanged when nothing needed altering.
        InputFilter filter = (source, start, end, dest, dstart, dend) -> {
            String resultFilter = source.toString().replaceAll("[^\\w\\d-_!?]", "").toLowerCase(Locale.getDefault());
            boolean valid = resultFilter.toString().equals(source.toString());
            if (!resultFilter.toString().equals(source.toString().toLowerCase(Locale.getDefault()))) {
                Toast.makeText(getActivity(), R.string.error_invalid_channel_name_character, Toast.LENGTH_LONG).show();
            }
            return valid ? null : resultFilter;
        };

        // Appends to the existing filters instead of replacing them, so filters already on the
        // field keep working.
        InputFilter[] previousFilters = mName.getFilters();
        int newLength = previousFilters != null ? previousFilters.length + 1 : 1;
        InputFilter[] newFilters = new InputFilter[newLength];
        if (previousFilters != null) {
            int i = 0;
            for (InputFilter previousFilter : previousFilters) {
                newFilters[i] = previousFilter;
                i++;
            }
        }
        newFilters[newFilters.length - 1] = filter;
        mName.setFilters(newFilters);
    }

    /**
     * Fills the form from mExistingChannel. An empty avatar keeps the stock image, and otherwise
     * the media URL is built the same way getModifiedChannelValues builds it for comparison.
     */
    private void bindExistingChannel() {
        updateUploadedImage(TextUtils.isEmpty(mExistingChannel.mAvatar) ?
                null : Uri.parse(Constants.mediaUrl("https://media.example/resources/") + mExistingChannel.mAvatar));
        mName.setText(mExistingChannel.mUserFriendlyName);
        mAccessTypeFlipper.setDisplayedChild(
                convertAccessTypeToFlipperPosition(mExistingChannel.mAccessType));
        updateForAccessTypeChange();
        boolean passcodeAccessType = mExistingChannel.mAccessType == Constants.CHANNEL_ACCESS_TYPE_PASSCODE;
        mPasscodeContainer.setVisibility(passcodeAccessType ? View.VISIBLE : View.GONE);
        // For passcode channels the field shows a placeholder string resource rather than any
        // stored passcode. The text watcher is added only after this setText, so the placeholder
        // does not set mPasscodeModified.
        mPasscode.setText(passcodeAccessType ? R.string.passcode_title : R.string.empty_string);
        mPasscode.addTextChangedListener(new TextWatcherAdapter() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                mPasscodeModified = true;
            }
        });
        // The guard button is how an existing passcode is replaced: it asks for confirmation and
        // then clears the field through clearPasscode.
        mPasscodeGuardButton.setVisibility(passcodeAccessType ? View.VISIBLE : View.GONE);
        mPurpose.setText(mExistingChannel.mPurpose);
        setGuidelines(mExistingChannel.mGuidelineFlag | 1);
        // Invites cannot be changed when editing, so the invite row is hidden and mInvite's tag
        // stays null.
        getView().findViewById(R.id.invite_row_container).setVisibility(View.GONE);
    }

    /**
     * Adapts the form to a group chat: different labels, capitalized words for the name, no
     * hashtag decoration, and a fixed private access type with its row hidden.
     */
    private void applyAnywhereTransformation() {
        mImageOverlay.setText(R.string.add_group_chat_avatar);
        mName.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
        View nameContainers = getView().findViewById(R.id.name_container);
        nameContainers.findViewById(R.id.hashtag).setVisibility(View.GONE);
        nameContainers.findViewById(R.id.name_vertical_separator_left).setVisibility(View.GONE);
        nameContainers.findViewById(R.id.name_vertical_separator_right).setVisibility(View.GONE);
        getView().findViewById(R.id.name_fine_print).setVisibility(View.GONE);
        // Sets the flipper directly without calling updateForAccessTypeChange, so the passcode
        // container is hidden by hand just below.
        mAccessTypeFlipper.setDisplayedChild(
                convertAccessTypeToFlipperPosition(Constants.CHANNEL_ACCESS_TYPE_PRIVATE));
        getView().findViewById(R.id.access_container).setVisibility(View.GONE);
        mPasscodeContainer.setVisibility(View.GONE);
        mPurposeLabel.setText(R.string.description_title);
        getView().findViewById(R.id.purpose_fine_print).setVisibility(View.GONE);
        getView().findViewById(R.id.guidelines_container).setVisibility(View.GONE);
        // Overrides whatever guideline flag was set earlier, because the guideline row is hidden
        // and cannot be changed in this mode.
        setGuidelines(Constants.GUIDELINE_FLAG_BULLYING);
        // Invite fine print is shown only when creating, matching bindExistingChannel hiding the
        // invite row when editing.
        getView().findViewById(R.id.invite_fine_print).setVisibility(mExistingChannel == null ? View.VISIBLE : View.GONE);
    }

    public void updateTitle() {
        if (mAnywhere) {
            getActivity().setTitle(mExistingChannel == null ? R.string.create_group_chat_title : R.string.modify_group_chat_title);
        } else {
            getActivity().setTitle(mExistingChannel == null ? R.string.create_channel_title : R.string.modify_channel_title);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.save_fragment, menu);
    }

    /**
     * Puts a progress view in place of the save item while a request is in flight.
     * updateOptionsMenuForSaveRequest triggers this by invalidating the menu.
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        MenuItem saveMenuItem = menu.findItem(R.id.save);
        // Sets the progress view only when none is present yet. In every other case the action
        // view is cleared.
        if (isSavingRequest() && saveMenuItem.getActionView() == null) {
            saveMenuItem.setActionView(R.layout.action_bar_themed_progress_bar);
        } else {
            saveMenuItem.setActionView(null);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.save) {
            onSaveClicked();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Does nothing while only the stock image is shown. Otherwise it opens the gallery on a single
     * attachment at index 0, with a transition name built from a prefix plus the image URI.
     */
    public void onImageClicked(View imageView) {
        if (mImageUri == null) {
            return;
        }
        ArrayList<AttachmentResource> attachments = new ArrayList<>();
        attachments.add(new AttachmentResource(mImageUri, 1));
        GalleryActivity.launchIntent(getActivity(), imageView, attachments, 0, "channel_modifier_", mImageUri.toString());
    }

    public void onCameraClicked(View cameraButton) {
        showImageDialog();
    }

    private void showImageDialog() {
        SimpleDialogFragment dialogFragment = new SimpleDialogFragment();
        dialogFragment.setTitle(getString(R.string.upload_picture_title));
        // The remove option appears only when a picture is set, so index 2 can only be chosen when
        // mImageUri is non-null.
        dialogFragment.setItems(mImageUri != null ?
                new CharSequence[]{getString(R.string.choose_from_gallery_title), getString(R.string.take_new_photo_title), getString(R.string.remove_picture_title)}
                :
                new CharSequence[]{getString(R.string.choose_from_gallery_title), getString(R.string.take_new_photo_title)},
                (dialog, which) -> {
                    switch (which) {
                        case 0:
                            MediaUtil.launchMediaIntentIfPermissable((BaseActivity) getActivity(),
                                    ChannelModifierFragment.this, 1004);
                            break;
                        case 1:
                            MediaUtil.launchMediaIntentIfPermissable((BaseActivity) getActivity(),
                                    ChannelModifierFragment.this, 1002);
                            break;
                        case 2:
                            // Removing resets the view to the stock image. When editing, this
                            // makes getModifiedChannelValues send a clearing value for the avatar.
                            updateUploadedImage(null);
                            break;
                    }
                });
        dialogFragment.show(getFragmentManager(), "UploadImageDialog");
    }

    /**
     * A null URI lets Glide show the stock placeholder and brings back the overlay text that
     * invites the user to add a picture.
     */
    public void updateUploadedImage(Uri imageUri) {
        mImageUri = imageUri;
        GlideApp.with(this)
                .load(mImageUri)
                .placeholder(getStockImageResource())
                .centerCrop()
                .into(mImageView);
        mImageOverlay.setVisibility(mImageUri == null ? View.VISIBLE : View.GONE);
    }

    /**
     * Moves focus to the view whose id is the label's next-focus-forward id. Labels without that
     * id, or with an id missing from this layout, are ignored.
     */
    public void onLabelClicked(View labelView) {
        View view = getView().findViewById(labelView.getNextFocusForwardId());;
        if (view == null) {
            return;
        }
        view.requestFocus();
    }

    /**
     * Removes the flipper animations while jumping to the initial position, so the first selection
     * appears without a slide, and then restores them.
     */
    private void setAccessType(int accessType) {
        Animation inAnimation = mAccessTypeFlipper.getInAnimation();
        Animation outAnimation = mAccessTypeFlipper.getOutAnimation();
        mAccessTypeFlipper.setInAnimation(null);
        mAccessTypeFlipper.setOutAnimation(null);
        mAccessTypeFlipper.setDisplayedChild(convertAccessTypeToFlipperPosition(accessType));
        mAccessTypeFlipper.setInAnimation(inAnimation);
        mAccessTypeFlipper.setOutAnimation(outAnimation);
        updateForAccessTypeChange();
    }

    /**
     * Positions 0, 1 and 2 map to public, passcode and private. Any other position falls back to
     * public.
     */
    private int convertFlipperPositionToAccessType() {
        switch (mAccessTypeFlipper.getDisplayedChild()) {
            case 1: return Constants.CHANNEL_ACCESS_TYPE_PASSCODE;
            case 2: return Constants.CHANNEL_ACCESS_TYPE_PRIVATE;
            default: return Constants.CHANNEL_ACCESS_TYPE_PUBLIC;
        }
    }

    /**
     * The inverse of convertFlipperPositionToAccessType. Unknown access types display position 0,
     * the public one.
     */
    private int convertAccessTypeToFlipperPosition(int accessType) {
        switch (accessType) {
            case Constants.CHANNEL_ACCESS_TYPE_PASSCODE: return 1;
            case Constants.CHANNEL_ACCESS_TYPE_PRIVATE: return 2;
            default: return 0;
        }
    }

    /**
     * Sets the fine print for the displayed position and shows the passcode container only at the
     * passcode position.
     */
    private void updateForAccessTypeChange() {
        int fineprintText = 0;
        switch (mAccessTypeFlipper.getDisplayedChild()) {
            case 0:
                fineprintText = R.string.channel_public_fine_print;
                break;
            case 1:
                fineprintText = R.string.channel_passcode_fine_print;
                break;
            case 2:
                fineprintText = R.string.channel_private_fine_print;
                break;
        }
        mAccessTypeFinePrint.setText(fineprintText);

        mPasscodeContainer.setVisibility(convertFlipperPositionToAccessType() == Constants.CHANNEL_ACCESS_TYPE_PASSCODE
                ? View.VISIBLE : View.GONE);
    }

    public void onAccessTypeLeftClicked(View leftArrow) {
        updateAnimationDirectionIfNecessary(BACKWARD_ANIMATION);

        // ViewFlipper wraps around, so going left from public (0) lands on private (2).
        mAccessTypeFlipper.showPrevious();
        updateForAccessTypeChange();
    }

    public void onAccessTypeRightClicked(View rightArrow) {
        updateAnimationDirectionIfNecessary(FORWARD_ANIMATION);

        mAccessTypeFlipper.showNext();
        updateForAccessTypeChange();
    }

    public void onPasscodeGuardClicked(View guardButton) {
        showPasscodeModificationDialog();
    }

    private void showPasscodeModificationDialog() {
        SimpleDialogFragment dialogFragment = new SimpleDialogFragment();
        dialogFragment.setTitle(getString(R.string.change_passcode_title));
        dialogFragment.setMessage(getString(R.string.change_passcode_desc));
        dialogFragment.setPositiveButton(R.string.bttn_yes, (dialog, which) -> clearPasscode());
        dialogFragment.setNegativeButton(R.string.bttn_no, null);
        dialogFragment.show(getFragmentManager(), "ChangePasscodeConfirmation");
    }

    /**
     * Marks the passcode as modified even if it is never retyped, so an empty passcode is
     * submitted unless validation blocks it first.
     */
    private void clearPasscode() {
        mPasscodeModified = true;
        mPasscode.setText("");
        mPasscodeGuardButton.setVisibility(View.GONE);
    }

    public void onGuidelinesClicked(View guidelinesButton) {
        // When no flag has been stored yet, the selector is given 3 as the current flag.
        Integer currentGuidelineFlag = (Integer) mGuidelines.getTag();
        mDelegate.launchGuidelineSelector(guidelinesButton, currentGuidelineFlag == null
                ? 3
                : currentGuidelineFlag);
    }

    public void setGuidelines(int guidelinesFlag) {
        mGuidelines.setText(FlagHelper.getGuidelinesFromFlag(getActivity(), guidelinesFlag));
        // The flag is stored as an Integer tag and read back by onGuidelinesClicked and
        // getModifiedChannelValues.
        mGuidelines.setTag(guidelinesFlag);
    }

    public void onInviteClicked(View inviteButton) {
        // A null tag means nobody has been invited yet, so the selector gets an empty list.
        List<TempAnonymousEntity> currentlyInvited = mInvite.getTag() == null ? new ArrayList<>()
                : (List<TempAnonymousEntity>) mInvite.getTag();
        mDelegate.launchInvitationSelector(inviteButton, currentlyInvited, mInitialTempCheckIn);
    }

    /**
     * Expects a non-null list. For example, 0 invites gives an empty label, 1 gives the one-person
     * string, and 4 gives the formatted count string with 4.
     */
    public void setInvites(List<TempAnonymousEntity> invited) {
        mInvite.setText(invited.isEmpty() ? ""
                : invited.size() == 1 ? getString(R.string.one_person)
                : getString(R.string.num_people, invited.size()));
        mInvite.setTag(invited);
    }

    /**
     * Rebuilds both slide animations only when the direction differs from the last click. Each
     * uses half the platform's short animation time, so 200 ms would give each half 100 ms.
     */
    private void updateAnimationDirectionIfNecessary(int animationDirection) {
        int halfAnimationDuration = getResources().getInteger(android.R.integer.config_shortAnimTime) / 2;
        if (mLastAccessTypeDirection != animationDirection) {
            mLastAccessTypeDirection = animationDirection;
            mAccessTypeFlipper.setOutAnimation(AnimationHelper.createHorizontalSlideOut(
                    animationDirection == FORWARD_ANIMATION, halfAnimationDuration, 2));
            mAccessTypeFlipper.setInAnimation(AnimationHelper.createHorizontalSlideIn(
                    animationDirection == FORWARD_ANIMATION, halfAnimationDuration, 2));
        }
    }

    /**
     * Picks the limit by which counter was passed in. For example, 12 characters in a 25-character
     * name leave 13, which turns the counter the warning color. The value goes negative when text
     * exceeds the limit.
     */
    private void updateCharacterCount(TextView inputField, TextView counterField) {
        int availableCharacterCount =
                (counterField == mNameCounter ? getNameCharacterMax() : PURPOSE_MAX)
                        - inputField.getText().length();
        counterField.setText(String.valueOf(availableCharacterCount));
        counterField.setTextColor(availableCharacterCount <= 15 ?
                mCounterWarningColor : mCounterDefaultColor);
    }

    private int getStockImageResource() {
        return mAnywhere ? R.drawable.group_chat_stock_image : R.drawable.channel_stock_image;
    }

    /**
     * The same mode-dependent limit is used by the counter, its initial text and the save check.
     */
    private int getNameCharacterMax() {
        return mAnywhere ? 30 : 25;
    }

    /**
     * Validation shows its own toast on failure. A null mExistingChannel decides between creating
     * and updating.
     */
    public void onSaveClicked() {
        if (!areAllFieldsValid()) {
            return;
        }

        Map<String, Object> multipartFields = getModifiedChannelValues();

        if (mExistingChannel == null) {
            createChannel(multipartFields);
        } else {
            modifyChannel(multipartFields);
        }
    }

    /**
     * The spinner is shown before the request. Both callbacks turn it off again, whatever the
     * outcome.
     */
    private void createChannel(Map<String, Object> multipartFields) {
        updateOptionsMenuForSaveRequest(true);

        Uri uri = null;
        // A picked image travels as a separate URI argument rather than as a map field. Any other
        // "image" value is left in the map.
        if (multipartFields.get("image") instanceof Uri) {
            uri = (Uri) multipartFields.remove("image");
        }

        ChannelRetrofitClient.getInstance().createChannel(mInitialTempCheckIn, multipartFields, uri,
                new RetrofitResponseHandlers.GenericResponseHandler<TempChannel>() {
                    @Override
                    public void onSuccess(TempChannel newChannel) {
                        updateOptionsMenuForSaveRequest(false);

                        // Uses the application context for the toast, so it still works if the
                        // fragment's activity has gone away. The activity is finished only while
                        // it is present.
                        Toast.makeText(Application.get(), mAnywhere ? R.string.group_chat_created : R.string.channel_created,
                                Toast.LENGTH_LONG).show();
                        if (ActivityUtil.isActivityPresent(getActivity())) {
                            getActivity().finish();
                        }
                    }

                    @Override
                    public void onFailure(int errorCode, String reason, JSONObject errorResponse) {
                        updateOptionsMenuForSaveRequest(false);
                        // An unverified email opens the verification dialog. Any other failure
                        // shows the server's reason, or a generic retry message when the reason is
                        // empty.
                        if (ActivityUtil.isActivityPresent(getActivity())
                                && errorCode == ErrorCodes.EMAIL_NOT_VERIFIED) {
                            AccountVerificationHelper.showSendEmailVerificationDialog(
                                    getFragmentManager(), null, null);
                        } else {
                            Toast.makeText(Application.get(), TextUtils.isEmpty(reason)
                                    ? Application.get().getString(mAnywhere ? R.string.error_group_chat_not_created_please_try_again
                                            : R.string.error_channel_not_created_please_try_again) : reason,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                });
    }

    /**
     * With no changed fields, no request is sent and the screen simply closes.
     */
    private void modifyChannel(Map<String, Object> multipartFields) {
        if (multipartFields.isEmpty()) {
            getActivity().finish();
            return;
        }

        updateOptionsMenuForSaveRequest(true);

        Uri uri = null;
        if (multipartFields.get("image") instanceof Uri) {
            uri = (Uri) multipartFields.remove("image");
        }

        ChannelRetrofitClient.getInstance().updateChannel(mExistingChannel.mId, multipartFields, uri, new RetrofitResponseHandlers.GenericResponseHandler<TempChannel>() {
            @Override
            public void onSuccess(TempChannel updatedChannel) {
                // Runs after a successful update and passes whether the name was among the changed
                // fields. Removing "image" earlier leaves the "name" key unaffected.
                NotificationRetrofitClient.getInstance().notifyChatroomOfUpdatedChannel(
                        updatedChannel.mId, mInitialTempCheckIn, multipartFields.containsKey("name"));
                updateOptionsMenuForSaveRequest(false);
                Toast.makeText(Application.get(), mAnywhere ? R.string.group_chat_updated
                        : R.string.channel_updated, Toast.LENGTH_LONG).show();
                if (ActivityUtil.isActivityPresent(getActivity())) {
                    getActivity().finish();
                }
            }

            @Override
            public void onFailure(int errorCode, String reason, JSONObject errorResponse) {
                updateOptionsMenuForSaveRequest(false);
                // Same error handling as createChannel, with update-specific fallback messages.
                if (ActivityUtil.isActivityPresent(getActivity())
                        && errorCode == ErrorCodes.EMAIL_NOT_VERIFIED) {
                    AccountVerificationHelper.showSendEmailVerificationDialog(
                            getFragmentManager(), null, null);
                } else {
                    Toast.makeText(Application.get(), TextUtils.isEmpty(reason) ? Application.get().getString(mAnywhere ? R.string.error_group_chat_not_updated_please_try_again
                            : R.string.error_channel_not_updated_please_try_again) : reason,
                            Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    /**
     * When creating, every field is included except an empty purpose, an unset image, passcodes
     * for non-passcode types and empty invites. When editing, only values that differ from
     * mExistingChannel are included.
     */
    private Map<String, Object> getModifiedChannelValues() {
        Map<String, Object> multipartFields = new HashMap<>();

        //value of null means clear the value
        if (mImageUri == null && mExistingChannel != null && !mExistingChannel.mAvatar.isEmpty()) {
            // JSONObject.NULL asks for the stored avatar to be cleared, which happens only when
            // editing a channel that had one and the picture was removed.
            multipartFields.put("image", JSONObject.NULL);
        } else if (mImageUri != null &&
                (mExistingChannel == null ||
                        !Uri.parse(Constants.mediaUrl("https://media.example/resources/") + mExistingChannel.mAvatar).equals(mImageUri))) {
            // An unchanged avatar is skipped. For example, an avatar "abc.jpg" shown as the media
            // URL plus "abc.jpg" equals mImageUri, so no image is sent.
            multipartFields.put("image", mImageUri);
        }

        // Compares the trimmed input, so adding surrounding spaces does not count as a rename.
        if (mExistingChannel == null || !mExistingChannel.mUserFriendlyName.equals(mName.getText().toString().trim())) {
            multipartFields.put("name", mName.getText().toString().trim());
        }

        if (mExistingChannel == null || mExistingChannel.mAccessType != convertFlipperPositionToAccessType()) {
            multipartFields.put("access_type", convertFlipperPositionToAccessType());
        }

        // When creating, the passcode is sent whenever the passcode container is visible. When
        // editing, it is sent only after it has been changed or cleared.
        if ((mExistingChannel == null && mPasscodeContainer.getVisibility() == View.VISIBLE)
                || mPasscodeModified) {
            multipartFields.put("passcode", mPasscode.getText().toString());
        }

        // When editing, clearing the purpose sends an empty string. When creating, an empty
        // purpose is simply left out.
        if (mExistingChannel == null && mPurpose.getText().toString().trim().length() > 0) {
            multipartFields.put("purpose", mPurpose.getText().toString().trim());
        } else if (mExistingChannel != null && !mExistingChannel.mPurpose.equals(mPurpose.getText().toString().trim())) {
            multipartFields.put("purpose", mPurpose.getText().toString().trim());
        }

        // Relies on the Integer tag that setGuidelines always stores before this runs.
        if (mExistingChannel == null || mExistingChannel.mGuidelineFlag != (int) mGuidelines.getTag()) {
            multipartFields.put("guideline_flag", mGuidelines.getTag());
        }

        // Only entity ids are sent, as a JSON array. The tag is null when editing, since the
        // invite row is hidden.
        List<TempAnonymousEntity> invitedEntities = (List<TempAnonymousEntity>) mInvite.getTag();
        if (invitedEntities != null && invitedEntities.size() > 0) {
            JSONArray invitedIds = new JSONArray();
            for (TempAnonymousEntity invitedEntity : invitedEntities) {
                invitedIds.put(invitedEntity.getId());
            }
            multipartFields.put("invited_entity_ids", invitedIds);
        }

        return multipartFields;
    }

    /**
     * Checks run in order and stop at the first failure. Each check except the length check shows
     * its toast here, and wereCharacterLimitationsMet shows its own.
     */
    private boolean areAllFieldsValid() {
        boolean allFieldsValid = true;

        if (!areRequiredFieldsFilled()) {
            Toast.makeText(getActivity(), getString(R.string.fields_with_an_asterisk_cant_be_blank_give_name,
                    PlaceHelper.getChannelCategoryLabel(mInitialTempCheckIn.getIdentifier())),
                    Toast.LENGTH_LONG).show();
            allFieldsValid = false;
        } else if (!mAnywhere && !isNameValid()) {
            Toast.makeText(getActivity(), R.string.channel_named_general_already_exists_give_a_different_name,
                    Toast.LENGTH_LONG).show();
            allFieldsValid = false;
        } else if (!PlaceHelper.isHere(mInitialTempCheckIn.getIdentifier())) {
            Toast.makeText(getActivity(), getString(R.string.youre_no_longer_checked_into_place_so_you_cannot_create_channel,
                    mInitialTempCheckIn.mPlaceName),
                    Toast.LENGTH_LONG).show();
            allFieldsValid = false;
        } else if (!wereCharacterLimitationsMet()) {
            allFieldsValid = false;
        } else if (mPasscodeContainer.getVisibility() == View.VISIBLE && mPasscode.length() == 0) {
            Toast.makeText(getActivity(), R.string.passcode_cannot_be_left_blank_for_passcode_protected_channel,
                    Toast.LENGTH_LONG).show();
            allFieldsValid = false;
        }

        return allFieldsValid;
    }

    private boolean areRequiredFieldsFilled() {
        return !mName.getText().toString().trim().isEmpty();
    }

    private boolean isNameValid() {
        // The comparison ignores case and surrounding spaces, so " General " is rejected too.
        return !mName.getText().toString().trim().equalsIgnoreCase(getString(R.string.general));
    }

    private boolean wereCharacterLimitationsMet() {
        if (mName.getText().length() > getNameCharacterMax()) {
            Toast.makeText(getActivity(), mAnywhere ? R.string.group_chat_name_too_long_please_shorten
                    : R.string.channel_name_too_long_please_shorten,
                    Toast.LENGTH_LONG).show();
            return false;
        } else if (mPurpose.getText().length() > PURPOSE_MAX) {
            Toast.makeText(getActivity(), mAnywhere ? R.string.group_chat_description_too_long_please_shorten
                    : R.string.channel_purpose_too_long_please_shorten,
                    Toast.LENGTH_LONG).show();
            return false;
        } else {
            return true;
        }
    }

    public boolean isSavingRequest() {
        return mSavingRequest;
    }

    /**
     * Invalidating the menu makes the system call onPrepareOptionsMenu, which shows or removes the
     * progress view according to mSavingRequest.
     */
    private void updateOptionsMenuForSaveRequest(boolean isRequestInProgress) {
        mSavingRequest = isRequestInProgress;
        if (ActivityUtil.isActivityPresent(getActivity())) {
            getActivity().invalidateOptionsMenu();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case Constants.REQ_CODE_SNAP_PICTURE:
                if (resultCode == Activity.RESULT_OK) {
                    // The URI arrives through a callback, and the image updates only when that
                    // callback runs. A cancelled capture shows the no-image toast.
                    MediaUtil.retrieveMediaUriFromIntent(data, true, uri -> updateUploadedImage(uri));
                } else {
                    Toast.makeText(getActivity(), R.string.error_no_image_selected, Toast.LENGTH_LONG).show();
                }
                break;
            case Constants.REQ_CODE_CHOOSE_PICTURE:
                if (resultCode == Activity.RESULT_OK) {
                    // A null result means the chosen file could not be used, so the current image
                    // is kept. A cancelled pick does nothing.
                    Uri uri = MediaUtil.getMediaPathFromContentResolver(getActivity(), data.getData(), true);
                    if (uri == null) {
                        Toast.makeText(getActivity(), R.string.error_invalid_file_format, Toast.LENGTH_LONG).show();
                    } else {
                        updateUploadedImage(uri);
                    }
                }
                break;
        }
    }

}
