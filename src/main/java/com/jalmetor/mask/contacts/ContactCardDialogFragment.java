/*
 * Shows a contact's profile card in a dialog with name, expertise, photo, an about or relationship
 * line, and chat, phone and email actions. Once the activity exists it reads the entity from the
 * arguments, binds what it already holds, then asks the server for the profile and rebinds with
 * the personal or the relationship-less binder depending on the reply's "complete" flag. The chat,
 * phone and email rows use their selected state as the "action available" signal that each click
 * handler checks first. Chat either reopens a stored direct-message channel or creates one on the
 * server, then asks MainActivity to show the chatroom panel and dismisses the card. Editing one's
 * own profile returns a fresh entity through onActivityResult, which is rebound.
 */
package com.jalmetor.mask.contacts;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.jalmetor.library.ErrorCodes;
import com.jalmetor.library.core.fragments.SimpleDialogFragment;
import com.jalmetor.mask.Application;
import com.jalmetor.mask.ApplicationMessageCenter;
import com.jalmetor.mask.Constants;
import com.jalmetor.mask.LeftPanelMenuFragment;
import com.jalmetor.mask.MainActivity;
import com.jalmetor.mask.R;
import com.jalmetor.mask.chatroom.channels.ChatroomChannelCoordinator;
import com.jalmetor.mask.credentials.AccountManager;
import com.jalmetor.mask.credentials.AccountVerificationHelper;
import com.jalmetor.mask.credentials.EditProfileActivity;
import com.jalmetor.mask.database.DatabaseManager;
import com.jalmetor.mask.database.objects.Channel;
import com.jalmetor.mask.database.objects.ChatParticipant;
import com.jalmetor.mask.glide.GlideApp;
import com.jalmetor.mask.glide.GlideRequests;
import com.jalmetor.mask.helper.FlagHelper;
import com.jalmetor.mask.location.PlaceHelper;
import com.jalmetor.mask.location.PlaceIdentifier;
import com.jalmetor.mask.media.GalleryActivity;
import com.jalmetor.mask.net.ChannelRetrofitClient;
import com.jalmetor.mask.net.ContactRetrofitClient;
import com.jalmetor.mask.net.RetrofitResponseHandlers;
import com.jalmetor.mask.objects.AttachmentResource;
import com.jalmetor.mask.objects.TempAnonymousEntity;
import com.jalmetor.mask.objects.TempChannel;
import com.jalmetor.mask.objects.TempEntity;
import com.jalmetor.mask.util.ActivityUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

/**
 * Expects its arguments to carry a parcelable entity under "com.jalmetor.EXTRA_ENTITY"; without it
 * the first bind has nothing to read.
 */
public class ContactCardDialogFragment extends DialogFragment {
    TextView mName;
    TextView mExpertise;
    View mBttnEdit;
    ImageView mImage;
    TextView mAbout;
    View mChatContainer;
    View mChatProgressBar;
    View mChatIcon;
    View mPhoneContainer;
    View mEmailContainer;

    /**
     * Replaced by each bind method, so later clicks act on the newest profile; the phone handler
     * casts it to TempAnonymousEntity whenever mRelationshipExists is false.
     */
    TempEntity mContact;
    /**
     * The signed-in account's entity id, compared with mContact.mId to recognise one's own card
     * (chat row hidden, edit button shown).
     */
    long mEntityId;
    /**
     * Photo URI from the last bind; null when the contact has no image, and then tapping the photo
     * does nothing.
     */
    Uri mImageUri;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Captured once here, before any view is bound, so every bind and click handler compares
        // against the same id.
        mEntityId = AccountManager.getInstance().getEntityId();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // DialogFragment puts the view returned here into the dialog built by onCreateDialog.
        return createAndInitDialogView(inflater.getContext());
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // Window features have to be requested before the dialog's content is set, which
        // DialogFragment does later.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);
        return dialog;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Read here rather than in onCreate because binding needs the views, which onCreateView
        // has already built.
        mContact = getArguments().getParcelable("com.jalmetor.EXTRA_ENTITY");

        prebindAndRefresh();
    }

    private View createAndInitDialogView(Context context) {
        View view = View.inflate(context, R.layout.dialog_contact_card, null);

        // The close control just dismisses; nothing is saved.
        view.findViewById(R.id.ex).setOnClickListener(view1 -> dismiss());

        mName = (TextView) view.findViewById(R.id.name);
        mExpertise = (TextView) view.findViewById(R.id.expertise);
        mBttnEdit = view.findViewById(R.id.bttn_edit);
        mBttnEdit.setOnClickListener(view1 -> launchEditProfile());
        mImage = (ImageView) view.findViewById(R.id.image);
        mImage.setOnClickListener(view1 -> launchPhotoViewer());

        mAbout = (TextView) view.findViewById(R.id.about);

        // chat
        mChatContainer = (View) view.findViewById(R.id.chat).getParent();
        // The listener sits on the icon's parent row, and the row itself is the view handed to
        // onChatClicked, whose selected flag decides what happens.
        mChatContainer.setOnClickListener(view1 -> ContactCardDialogFragment.this.onChatClicked(view1));
        // Both are looked up inside the row so createDirectMessage can swap the icon for the
        // progress indicator in place.
        mChatIcon = mChatContainer.findViewById(R.id.chat);
        mChatProgressBar = mChatContainer.findViewById(R.id.chat_progress);

        // phone
        mPhoneContainer = (View) view.findViewById(R.id.phone).getParent();
        // As with chat, the row's selected flag carries whether a phone number is available.
        mPhoneContainer.setOnClickListener(view1 -> ContactCardDialogFragment.this.onPhoneClicked(view1));

        // email
        mEmailContainer = (View) view.findViewById(R.id.email).getParent();
        mEmailContainer.setOnClickListener(view1 -> ContactCardDialogFragment.this.onEmailClicked(view1));

        return view;
    }

    /**
     * Prebinding first fills the card at once from the arguments; the server reply then overwrites
     * it, and on failure the prebound data simply stays.
     */
    private void prebindAndRefresh() {
        prebindEntity();
        getUserProfile();
    }

    /**
     * Used when the server reports the profile as not complete. The edit button is always hidden,
     * the about line shows relationship text, and chat is offered only when a place is available
     * and the contact is present there.
     */
    private void bindRelationshiplessContact(TempAnonymousEntity contact) {
        mContact = contact;

        // Whitespace-only names fall back to two dashes; otherwise the trimmed name is
        // lower-cased, e.g. "  Ana Ruiz " becomes "ana ruiz".
        String name = contact.getUserFriendlyName().trim().isEmpty()
                ? getString(R.string.two_dashes)
                : contact.getUserFriendlyName().trim().toLowerCase(Locale.getDefault());
        mName.setText(name);

        // Shown only when an expertise object exists and its name is non-empty.
        mExpertise.setVisibility(mContact.mExpertise != null && !TextUtils.isEmpty(mContact.mExpertise.mName) ? View.VISIBLE : View.GONE);
        if (mExpertise.getVisibility() == View.VISIBLE) {
            mExpertise.setText(getActivity().getString(R.string.expertise_title_colon, mContact.mExpertise));
        }

        mBttnEdit.setVisibility(View.GONE);

        GlideRequests glide = GlideApp.with(this);
        // The stored image name is appended to the media base URL; an empty name leaves the
        // placeholder and a null URI.
        mImageUri = TextUtils.isEmpty(contact.mImage) ? null : Uri.parse(Constants.mediaUrl("https://images.example/profile/") + contact.mImage);
        glide.load(mImageUri)
            .placeholder(R.drawable.mask_stock_photo)
            .centerCrop()
            .into(mImage);

        updateAndAnimateAboutText(createRelationshipText(contact));

        // The short-circuit skips the participant lookup when no place is available at all.
        boolean selected = PlaceHelper.getFirstAvailablePlace() != null && ChatParticipant.isParticipantPresent(mContact.mId, PlaceHelper.getFirstAvailablePlaceIdentifier(true));
        mChatContainer.setSelected(selected);

        // A row counts as available when its value is non-empty; the click handlers branch on this
        // flag.
        mPhoneContainer.setSelected(!TextUtils.isEmpty(contact.mPhoneNumber));
        mEmailContainer.setSelected(!TextUtils.isEmpty(contact.mEmail));
    }

    /**
     * Picks one of three texts: a business gets the checked-in text; otherwise a flag of 0 means
     * nothing was revealed, and any other flag lists the revealed information. Unlike the name
     * view, the name here is neither trimmed nor lower-cased.
     */
    private String createRelationshipText(TempAnonymousEntity entity) {
        String name = TextUtils.isEmpty(entity.getUserFriendlyName())
                ? getString(R.string.two_dashes)
                : entity.getUserFriendlyName();

        return TempEntity.isBusiness(entity)
                ? getString(R.string.you_are_checked_into_business_full, name)
                : entity.mTheirFlag == 0
                ? getString(R.string.visitor_reveal_nothing, name)
                : getString(R.string.visitor_reveal_something, name, FlagHelper.getRevealedInformationFromFlag(getActivity(), entity.mTheirFlag, null, null));
    }

    /**
     * Binds only what the argument entity is trusted to hold: name, expertise, photo and chat-row
     * visibility. The about text, row selection and edit button wait for the server reply.
     */
    private void prebindEntity() {
        // Anonymous entities use their friendly name with false passed; other entities use mName
        // directly.
        String name = mContact instanceof TempAnonymousEntity
                ? ((TempAnonymousEntity) mContact).getUserFriendlyName(false)
                : mContact.mName;
        name = name.trim().isEmpty() ? getString(R.string.two_dashes) : name.trim().toLowerCase(Locale.getDefault());
        mName.setText(name);

        mExpertise.setVisibility(mContact.mExpertise != null && !TextUtils.isEmpty(mContact.mExpertise.mName) ? View.VISIBLE : View.GONE);
        if (mExpertise.getVisibility() == View.VISIBLE) {
            mExpertise.setText(getActivity().getString(R.string.expertise_title_colon, mContact.mExpertise));
        }

        GlideRequests glide = GlideApp.with(this);
        mImageUri = TextUtils.isEmpty(mContact.mImage) ? null : Uri.parse(Constants.mediaUrl("https://images.example/profile/") + mContact.mImage);
        glide.load(mImageUri)
            .placeholder(R.drawable.mask_stock_photo)
            .centerCrop()
            .into(mImage);

        // Hidden on one's own card, since there is nobody to message.
        mChatContainer.setVisibility(mContact.mId == mEntityId ? View.GONE : View.VISIBLE);
    }

    /**
     * Used for a complete server profile and for the entity returned by the edit screen. Here the
     * name is lower-cased without trimming or the two-dash fallback, and chat availability depends
     * only on whether an anywhere place exists.
     */
    private void bindPersonalContact(TempEntity contact) {
        mContact = contact;

        mName.setText(contact.mName.toLowerCase(Locale.getDefault()));

        mExpertise.setVisibility(mContact.mExpertise != null && !TextUtils.isEmpty(mContact.mExpertise.mName) ? View.VISIBLE : View.GONE);
        if (mExpertise.getVisibility() == View.VISIBLE) {
            mExpertise.setText(getActivity().getString(R.string.expertise_title_colon, mContact.mExpertise));
        }

        // Only one's own card can be edited.
        mBttnEdit.setVisibility(mEntityId == contact.mId ? View.VISIBLE : View.GONE);

        GlideRequests glide = GlideApp.with(this);
        mImageUri = TextUtils.isEmpty(contact.mImage) ? null : Uri.parse(Constants.mediaUrl("https://images.example/profile/") + contact.mImage);
        glide.load(mImageUri)
            .placeholder(R.drawable.mask_stock_photo)
            .centerCrop()
            .into(mImage);

        // A missing "about" entry becomes an empty string, which hides the about view.
        String about = contact.getMiscellaneousInfo("about") != null ? contact.getMiscellaneousInfo("about") : "";
        updateAndAnimateAboutText(about);

        mChatContainer.setSelected(PlaceHelper.isAnywherePlaceAvailable());
        mPhoneContainer.setSelected(!TextUtils.isEmpty(contact.mPhoneNumber));
        mEmailContainer.setSelected(!TextUtils.isEmpty(contact.mEmail));
    }

    private void getUserProfile() {
        // Anonymous entities supply their own place identifier; all others send an empty one.
        PlaceIdentifier identifier = mContact instanceof TempAnonymousEntity
                ? ((TempAnonymousEntity) mContact).getPlaceIdentifier()
                : PlaceIdentifier.createEmptyIdentifier();

        // The last flag requests relationship-less data when no relationship exists.
        ContactRetrofitClient.getInstance().fetchContactProfile(AccountManager.getInstance().getEntityId(), mContact.mId, mContact.mEntityType,
                true, false, !mContact.mRelationshipExists, identifier, new RetrofitResponseHandlers.JSONResponseHandler() {
                    @Override
                    public void onSuccess(JSONObject response) {
                        // Skip binding when the card is no longer added (dismissed); the views would
                        // no longer be on screen.
                        if (isAdded()) {
                            // optBoolean yields false for a missing key, so a reply without
                            // "complete" takes the relationship-less branch.
                            if (response.optBoolean("complete")) {
                                JSONObject profileJSON = response.optJSONObject("user_profile");
                                // A complete profile is split into basic info, relationship and
                                // misc info before building the entity.
                                bindPersonalContact(new TempEntity(profileJSON.optJSONObject("basic_info"), profileJSON.optJSONObject("relationship"), profileJSON.optJSONObject("misc_info")));
                            }
                            else {
                                bindRelationshiplessContact(new TempAnonymousEntity(response.optJSONObject("user_profile")));
                            }
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, String message, JSONObject response) {
                        // failures are ignored; the prebound data stays shown
                    }
                });
    }

    /**
     * Uses INVISIBLE rather than GONE so the card's layout keeps its size. A visible text slides
     * up from its own height to 0 over the platform's short animation time; e.g. a 48-pixel-tall
     * view starts 48 pixels low.
     */
    private void updateAndAnimateAboutText(String about) {
        mAbout.setText(about);
        // Reads back the view's text so whitespace-only input also counts as empty.
        mAbout.setVisibility(mAbout.getText().toString().trim().isEmpty() ? View.INVISIBLE : View.VISIBLE);

        if (mAbout.getVisibility() == View.VISIBLE) {
            mAbout.setTranslationY(mAbout.getHeight());
            mAbout.animate().translationY(0).setDuration(getResources().getInteger(android.R.integer.config_shortAnimTime));
        }
    }

    private void launchPhotoViewer() {
        if (mImageUri == null) {
            return;
        }

        ArrayList<AttachmentResource> resources = new ArrayList<>();
        // A one-item list opened at index 0, handing the photo view along to the gallery.
        resources.add(new AttachmentResource(mImageUri, 1));

        GalleryActivity.launchIntent(getActivity(), mImage, resources, 0, null, null);
    }

    private void launchEditProfile() {
        Intent intent = new Intent(getActivity(), EditProfileActivity.class);
        // The result comes back to onActivityResult under the same request code.
        startActivityForResult(intent, Constants.REQ_CODE_EDIT_PROFILE);
    }

    private void onChatClicked(View v) {
        if (v.isSelected()) {
            // With a relationship the chat runs in the anywhere place; without one it has to
            // happen at the first available place.
            launchDirectMessage(mContact.mRelationshipExists ? PlaceHelper.getAnywhereIdentifier(true) : PlaceHelper.getFirstAvailablePlaceIdentifier(true));
        }
        else {
            // The error text depends on the relationship, because non-friends can only be messaged
            // at the same place.
            int errorId = mContact.mRelationshipExists ? R.string.direct_message_conversation_could_not_be_started_now : R.string.error_could_not_direct_message_checked_out_user_non_friends_can_only_be_messaged_at_same_place;
            Toast.makeText(getActivity(), errorId, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Looks for a stored direct-message channel with this contact in the given place. If found, it
     * selects the place and channel and opens the chatroom; if not, it checks presence and asks
     * the server to create one.
     */
    private void launchDirectMessage(PlaceIdentifier placeIdentifier) {
        DatabaseManager manager = DatabaseManager.getInstance();

        Channel directMessage = Channel.findDirectMessage(manager, mContact.mId, placeIdentifier);
        if (directMessage == null) {
            // outside the anywhere place, the user has to be present at the same place
            if (!PlaceHelper.isAnywherePlaceIdentifier(placeIdentifier) && (PlaceHelper.isEmpty(placeIdentifier) || !ChatParticipant.isParticipantPresent(mContact.mId, placeIdentifier))) {
                Toast.makeText(getActivity(), R.string.error_could_not_direct_message_checked_out_user_non_friends_can_only_be_messaged_at_same_place, Toast.LENGTH_LONG).show();
                return;
            }

            createDirectMessage(placeIdentifier);
        }
        else {
            // Wraps the stored channel so it can be selected like a server-created one.
            TempChannel channel = new TempChannel(directMessage);
            PlaceHelper.selectPlace(placeIdentifier, channel);

            ChatroomChannelCoordinator.getInstance().setSelectedChannel(channel);
            launchChatroomFragment();
        }
    }

    private void createDirectMessage(final PlaceIdentifier placeIdentifier) {
        // Swaps the chat icon for a progress indicator until the server replies. The failure
        // paths restore the icon.
        mChatIcon.setVisibility(View.INVISIBLE);
        mChatProgressBar.setVisibility(View.VISIBLE);
        ChannelRetrofitClient.getInstance().createDirectMessageChannel(placeIdentifier, mContact.mId, new RetrofitResponseHandlers.GenericResponseHandler<TempChannel>() {
            @Override
            public void onSuccess(TempChannel channel) {
                // Ignores replies that arrive after the dialog was dismissed or hidden.
                if (getDialog() == null || !getDialog().isShowing()) {
                    return;
                }

                // selectPlace returning false means the place could not be selected, so the icon
                // is restored and the user is asked whether they are still checked in.
                if (PlaceHelper.selectPlace(placeIdentifier, channel)) {
                    ChatroomChannelCoordinator.getInstance().setSelectedChannel(channel);
                    launchChatroomFragment();
                }
                else {
                    mChatIcon.setVisibility(View.VISIBLE);
                    mChatProgressBar.setVisibility(View.GONE);
                    int errorId = R.string.direct_message_conversation_could_not_be_started_now_are_you_still_checked_in;
                    // The application context keeps the toast working even if the activity is
                    // gone.
                    Toast.makeText(Application.get(), errorId, Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onFailure(int statusCode, String message, JSONObject errorResponse) {
                mChatIcon.setVisibility(View.VISIBLE);
                mChatProgressBar.setVisibility(View.GONE);

                // 53: the account's e-mail address has not been verified yet
                if (ActivityUtil.isActivityPresent(getActivity()) && statusCode == ErrorCodes.EMAIL_NOT_VERIFIED) {
                    AccountVerificationHelper.showSendEmailVerificationDialog(getFragmentManager(), null, null);
                }
                else {
                    // The server's message is preferred; an empty one falls back to the generic
                    // text.
                    String errorString = TextUtils.isEmpty(message) ? Application.get().getString(R.string.direct_message_conversation_could_not_be_started_now) : message;
                    Toast.makeText(Application.get(), errorString, Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    /**
     * Sends MainActivity a one-time local message asking for the chatroom panel without the drawer
     * animation, then dismisses the card.
     */
    private void launchChatroomFragment() {
        Map<String, Object> data = new HashMap<>();
        data.put("com.jalmetor.EXTRA_GENERIC_TYPE", LeftPanelMenuFragment.LeftPanelItem.ITEM_CHATROOM);
        data.put("AnimateDrawerKey", false);
        ApplicationMessageCenter.getInstance().sendLocalMessageOnce(Message.obtain(null, Constants.MSG_LAUNCH_PANEL_FRAGMENT, data), MainActivity.class);

        if (!(getActivity() instanceof MainActivity)) {
            // FLAG_ACTIVITY_CLEAR_TOP brings an existing MainActivity forward and clears the
            // activities above it, so the queued message finds it.
            startActivity(new Intent(Application.get(), MainActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
        }

        dismiss();
    }

    /**
     * The checks run in order: available number, own card, existing relationship, then the
     * anonymous entity's reveal flag.
     */
    private void onPhoneClicked(View v) {
        if (v.isSelected()) {
            showPhoneOptionsDialog();
        }
        else if (mContact.mId == mEntityId) {
            Toast.makeText(getActivity(), R.string.you_have_not_included_phone_number_on_profile, Toast.LENGTH_LONG).show();
        }
        else if (mContact.mRelationshipExists) {
            Toast.makeText(getActivity(), R.string.this_user_has_not_included_phone_number, Toast.LENGTH_LONG).show();
        }
        else {
            // flag bit 8: the phone number has been revealed
            int msgId = (((TempAnonymousEntity) mContact).mTheirFlag & 8) == 0
                    ? R.string.this_user_has_not_revealed_phone_number : R.string.this_user_no_longer_has_their_phone_number_on_profile;
            // For example, mTheirFlag 12 gives 12 & 8 = 8, so the "no longer on profile" text is
            // chosen; a flag of 4 gives 0 and the "not revealed" text.
            Toast.makeText(getActivity(), msgId, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The order of the item labels must match the switch cases below, since the callback receives
     * only the index.
     */
    private void showPhoneOptionsDialog() {
        SimpleDialogFragment dialogFragment = new SimpleDialogFragment();
        dialogFragment.setTitle(getString(R.string.phone_colon_title, mContact.mPhoneNumber));
        dialogFragment.setItems(new String[]{getString(R.string.call_capitalized_first_letters),
                                             getString(R.string.send_text_capitalized_first_letters),
                                             getString(R.string.add_to_phone_book_capitalized_first_letters),
                                             getString(R.string.copy_phone_number_capitalized_first_letters)

                }, (dialogInterface, i) -> {
                    switch(i) {
                        case 0:
                            // ACTION_DIAL opens the dialer with the number filled in but does not
                            // place the call.
                            Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + mContact.mPhoneNumber));
                            startActivity(intent);
                            break;

                        case 1:
                            Intent smsIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + mContact.mPhoneNumber));
                            startActivity(smsIntent);
                            break;

                        case 2:
                            Bundle extras = new Bundle();
                            extras.putString(ContactsContract.Intents.Insert.PHONE, mContact.mPhoneNumber);
                            // Filed as a mobile number in the phone book.
                            extras.putInt(ContactsContract.Intents.Insert.PHONE_TYPE, Phone.TYPE_MOBILE);
                            launchContactToPhoneBookIntent(extras);
                            break;

                        case 3:
                            // The clipboard label is the message-text string; the clip itself is
                            // the bare number.
                            ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);

                            ClipData clip = ClipData.newPlainText(getString(R.string.message_text), mContact.mPhoneNumber);
                            clipboard.setPrimaryClip(clip);
                            Toast.makeText(getActivity(), R.string.phone_number_copied_to_clipboard, Toast.LENGTH_LONG).show();
                            break;
                    }
                });

        // Shown through the host's fragment manager so it can outlive this card.
        dialogFragment.show(getFragmentManager(), "phone_options_dialog");
    }

    /**
     * An unavailable address with an existing relationship does nothing, not even a toast.
     */
    private void onEmailClicked(View v) {
        if (v.isSelected()) {
            showEmailOptionsDialog();
        }
        else if (!mContact.mRelationshipExists) {
            Toast.makeText(getActivity(), R.string.this_user_has_not_revealed_email_address, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Item order must match the switch indices: send, add to phone book, copy.
     */
    private void showEmailOptionsDialog() {
        SimpleDialogFragment dialogFragment = new SimpleDialogFragment();
        dialogFragment.setTitle(getString(R.string.email_colon_title, mContact.mEmail));
        dialogFragment.setItems(new String[]{getString(R.string.send_email_capital_first_letters),
                getString(R.string.add_to_phone_book_capitalized_first_letters),
                getString(R.string.copy_email_address_capitalized_first_letters)

        }, (dialogInterface, i) -> {
                    switch(i) {
                        case 0:
                            Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + mContact.mEmail));
                            startActivity(intent);
                            break;

                        case 1:
                            Bundle extras = new Bundle();
                            extras.putString(ContactsContract.Intents.Insert.EMAIL, mContact.mEmail);
                            // Filed as a mobile email type in the phone book.
                            extras.putInt(ContactsContract.Intents.Insert.EMAIL_TYPE, Email.TYPE_MOBILE);
                            launchContactToPhoneBookIntent(extras);
                            break;

                        case 2:
                            ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);

                            ClipData clip = ClipData.newPlainText(getString(R.string.message_text), mContact.mEmail);
                            clipboard.setPrimaryClip(clip);
                            Toast.makeText(getActivity(), R.string.email_address_copied_to_clipboard, Toast.LENGTH_LONG).show();
                            break;
                    }
                });

        dialogFragment.show(getFragmentManager(), "email_options_dialog");
    }

    /**
     * ACTION_INSERT_OR_EDIT with the contact item type lets the user pick an existing contact or
     * create one. The name is blank for an anonymous person who revealed no name, and the full
     * name otherwise.
     */
    private void launchContactToPhoneBookIntent(Bundle extras) {
        Intent intent = new Intent(Intent.ACTION_INSERT_OR_EDIT);
        intent.setType(ContactsContract.Contacts.CONTENT_ITEM_TYPE);
        String name = TempEntity.isPerson(mContact) && mContact instanceof TempAnonymousEntity && (((TempAnonymousEntity) mContact).isNoNameRevealed()) ? "" : mContact.getFullName();
        intent.putExtra(ContactsContract.Intents.Insert.NAME, name);
        // The caller's phone or email extras are added after the name.
        intent.putExtras(extras);

        startActivity(intent);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only a successful edit-profile result rebinds; the edited entity comes back under the
        // same extra key as the arguments.
        if (requestCode == Constants.REQ_CODE_EDIT_PROFILE && Activity.RESULT_OK == resultCode) {
            // get parcel
            TempEntity entity = data.getParcelableExtra("com.jalmetor.EXTRA_ENTITY");

            // rebind
            bindPersonalContact(entity);
        }
    }
}
