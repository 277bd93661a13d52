/*
 * Shows the phone contacts passed in the arguments as an expandable list, one group per contact
 * with each phone number or email as a child, and lets the user untick entries before inviting.
 * The positive button gathers the still-ticked numbers and emails into at most two jobs, a
 * text-message job and then an email job, queued in mPublicityQueue. The head job is sent as an
 * SMS or email intent, and each result from that activity removes the head and moves the dialog
 * into MODE_RESULT_CONTINUE or MODE_DONE, which modifyStatusAndButtons then draws. The unticked
 * entries, the queue and the mode are written to and read back from the instance state, so the
 * flow survives the fragment being recreated.
 */
package com.jalmetor.mask.contacts;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.jalmetor.library.core.views.UpdatableButton;
import com.jalmetor.library.utils.Util;
import com.jalmetor.mask.Application;
import com.jalmetor.mask.R;
import com.jalmetor.mask.objects.TempPhoneContact;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;

public class InvitePhoneContactsDialogFragment extends DialogFragment {

	/**
	 * Request codes for the two sending activities; onActivityResult ignores results carrying any
	 * other code.
	 */
	private static final int REQ_CODE_TEXT_RECIPIENTS = 10000;
	private static final int REQ_CODE_EMAIL_RECIPIENTS = 10001;
	
	private ExpandableListView mListView;
	private InvitePhoneContactsAdapter mAdapter;
	private List<TempPhoneContact> mPhoneContacts;
	private UpdatableButton mConfirmButton;
	/**
	 * Keyed by group position in mPhoneContacts; each value holds the phone or email strings the
	 * user unticked for that contact. A missing key means nothing is unticked.
	 */
	private Map<Integer, Set<String>> mDeselectedContactInfoMap;
	private TextView mDecline;
	private View mContentView;
	private final String INSTANCE_DESELECTED_CONTACT_INFO = "deselected_contact_info";
	private final String INSTANCE_PUBLICITY_TYPES = "publicity_types";
	/**
	 * Suffixed with the job index when saved, so job 0's recipients sit under this prefix plus
	 * "0".
	 */
	private final String INSTANCE_PUBLICITY_RECIPIENTS = "publicity_recipients_";
	private final String INSTANCE_INPUT_MODE = "input_mode";
	private PhoneContactsDeselectedListener mListener;
	/**
	 * Pending jobs in send order; the head is the job being sent or about to be sent, and it is
	 * removed only when its result arrives.
	 */
	private Queue<PublicityJob> mPublicityQueue;
	private InputMode mInputMode;
	private TextView mInvitationStatus;
	private ImageView mInvitationStatusIcon;
	private TextView mTitle;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The arguments must carry the contact list under this key; every list index and map key
		// in this class refers to it.
		mPhoneContacts = getArguments().getParcelableArrayList("com.jalmetor.EXTRA_LIST_DATA");
		// On recreation the map comes back from the HashMap that onSaveInstanceState stored.
		mDeselectedContactInfoMap = savedInstanceState == null 
				? new HashMap<Integer, Set<String>>() 
				: (Map<Integer, Set<String>>) savedInstanceState.getSerializable(INSTANCE_DESELECTED_CONTACT_INFO);
		mPublicityQueue = new LinkedList<PublicityJob>();
		mInputMode = InputMode.MODE_INVITE;
		if (savedInstanceState != null) {
			int[] types = savedInstanceState.getIntArray(INSTANCE_PUBLICITY_TYPES);
			if (types != null) {
				// Rebuilds the queue in saved order: types[n] pairs with the recipient list stored
				// under the prefix plus n.
				for (int n = 0; n < types.length; n++) {
					mPublicityQueue.add(new PublicityJob(types[n], savedInstanceState.getStringArrayList(INSTANCE_PUBLICITY_RECIPIENTS + n)));
				}
			}
			String mode = savedInstanceState.getString(INSTANCE_INPUT_MODE);
			if (mode != null) {
				mInputMode = InputMode.valueOf(mode);
			}
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View contentView = createAndInitDialogView(inflater.getContext());
		// The fresh layout starts in invite form, so it is redrawn only when a restored mode
		// differs.
		if (mInputMode != InputMode.MODE_INVITE) {
			modifyStatusAndButtons();
		}
		return contentView;
	}

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // The layout has its own title view, so the window title bar is removed.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);
        return dialog;
    }

	private View createAndInitDialogView(Context context) {
		mContentView = View.inflate(context, R.layout.dialog_invite_phone_contacts, null);
		// The close view dismisses the dialog in any mode.
		mContentView.findViewById(R.id.ex).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
				dismiss();
            }
        });
        mConfirmButton = (UpdatableButton) mContentView.findViewById(R.id.bttn_positive);
        mConfirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
				onPositiveClicked(view);
            }
        });
        mDecline = (TextView) mContentView.findViewById(R.id.bttn_negative);
        mDecline.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
				onNegativeClicked(view);
            }
        });
        mTitle = (TextView) mContentView.findViewById(R.id.title);
        mListView = (ExpandableListView) mContentView.findViewById(android.R.id.list);
        // The adapter is also kept in a field so the child-click handler can ask it to redraw.
        mListView.setAdapter(mAdapter = new InvitePhoneContactsAdapter());
        mListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
			@Override
			public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
				TempPhoneContact contact = mPhoneContacts.get(groupPosition);
				// The entry is matched by the text its row shows, so the strings the adapter
				// writes and the strings stored in the map must be the same values.
				String contactInfo = ((TextView) v.findViewById(R.id.contact_info)).getText().toString();
				Set<String> hiddenContactInfo = mDeselectedContactInfoMap.get(groupPosition);
				if (hiddenContactInfo == null) {
					hiddenContactInfo = new HashSet<String>();
					mDeselectedContactInfoMap.put(groupPosition, hiddenContactInfo);
				}

				if (hiddenContactInfo.contains(contactInfo)) {
					//add it back if we've hidden it previously
					hiddenContactInfo.remove(contactInfo);
				} else {
					//hide it, otherwise, but never hide the last remaining contact info of a contact

					if (hiddenContactInfo.size() == contact.getAllContactInfo().size() - 1) {
						// Reached when unticking would leave nothing ticked: with three entries
						// and two already unticked, 2 equals 3 - 1, so the tap is refused with a
						// toast.
						Toast.makeText(getActivity(), R.string.error_could_not_deselect_contact_info, Toast.LENGTH_LONG).show();
						//just do nothing and actually return true
						return true;
					}
					
					hiddenContactInfo.add(contactInfo);
				}
				
				// Redraws both the child checkmarks and the group's phone and email icons.
				mAdapter.notifyDataSetChanged();
				return true;
			}
		});
        mInvitationStatusIcon = (ImageView) mContentView.findViewById(R.id.image);
        mInvitationStatus = (TextView) mContentView.findViewById(R.id.status);
		
		return mContentView;
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putSerializable(INSTANCE_DESELECTED_CONTACT_INFO, (HashMap<Integer, Set<String>>) mDeselectedContactInfoMap);
		// The queue is flattened into an int array of types plus one list per index, the layout
		// onCreate reads back.
		int[] types = new int[mPublicityQueue.size()];
		int n = 0;
		for (PublicityJob job : mPublicityQueue) {
			outState.putStringArrayList(INSTANCE_PUBLICITY_RECIPIENTS + n, new ArrayList<String>(job.getRecipients()));
			types[n++] = job.getInvitationType();
		}
		outState.putIntArray(INSTANCE_PUBLICITY_TYPES, types);
		outState.putString(INSTANCE_INPUT_MODE, mInputMode.name());
	}
	
	public void setPhoneContactsDeselectedListener(PhoneContactsDeselectedListener listener) {
		mListener = listener;
	}
	
	/**
	 * Groups are contacts and children are their getAllContactInfo entries; ticked state is read
	 * from mDeselectedContactInfoMap, so notifyDataSetChanged is enough to show a change.
	 */
	private class InvitePhoneContactsAdapter extends BaseExpandableListAdapter {
		@Override
		public int getGroupCount() {
			return mPhoneContacts.size();
		}

		@Override
		public int getChildrenCount(int i) {
			return mPhoneContacts.get(i).getAllContactInfo().size();
		}

		@Override
		public Object getGroup(int i) {
			return mPhoneContacts.get(i);
		}

		@Override
		public Object getChild(int i, int i1) {
			return null;
		}

		@Override
		public long getGroupId(int i) {
			// Group ids come from mPhoneId, but hasStableIds reports false.
			return mPhoneContacts.get(i).mPhoneId;
		}

		@Override
		public long getChildId(int i, int i1) {
			return 0;
		}

		@Override
		public boolean hasStableIds() {
			return false;
		}

		@Override
		public View getGroupView(int i, boolean isExpanded, View view, ViewGroup viewGroup) {
			if (view == null) {
				view = View.inflate(getActivity(), R.layout.dialog_invite_phone_contacts_list_group_item, null);
			}
			
			// A phone or email icon shows only while some entry of that kind is still ticked:
			// phones [a, b] with {a} unticked leaves [b], so the phone icon stays.
			Set<String> hiddenContactInfo = mDeselectedContactInfoMap.containsKey(i)	? mDeselectedContactInfoMap.get(i) : new HashSet<String>();
			TempPhoneContact phoneContact = (TempPhoneContact) getGroup(i);
			
			((TextView) view.findViewById(R.id.name)).setText(phoneContact.getFullName().trim().isEmpty() ? getString(R.string.no_name_parentheses) : phoneContact.getFullName().trim());
			View phoneView = view.findViewById(R.id.phone);
			List<String> phones = new ArrayList<String>(phoneContact.getPhoneNumbers());
			phones.removeAll(hiddenContactInfo);
			phoneView.setVisibility(phones.isEmpty() ? View.GONE : View.VISIBLE);
			LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) phoneView.getLayoutParams();
			// The right margin is 2dp when the contact has no emails at all, unticked or not, and
			// 0 otherwise.
			params.rightMargin = (int) Util.dpToPixel(getActivity(), phoneContact.getEmails().isEmpty() ? 2 : 0);
			List<String> emails = new ArrayList<String>(phoneContact.getEmails());
			emails.removeAll(hiddenContactInfo);
			view.findViewById(R.id.email).setVisibility(emails.isEmpty() ? View.GONE : View.VISIBLE);
			// The arrow turns 180 degrees while the group is expanded.
			view.findViewById(R.id.arrow).setRotation(isExpanded ? 180 : 0);
			return view;
		}

		@Override
		public View getChildView(int i, int i1, boolean isLastChild, View view, ViewGroup viewGroup) {
			if (view == null) {
				view = View.inflate(getActivity(), R.layout.dialog_invite_phone_contacts_list_child_item, null);
			}

			// i1 indexes getAllContactInfo in the same order getChildrenCount counts it.
			String contactInfo = ((TempPhoneContact) getGroup(i)).getAllContactInfo().get(i1);

			Set<String> hiddenContactInfo = mDeselectedContactInfoMap.get(i);
			boolean showContactInfo = true;
			if (hiddenContactInfo != null) {
				showContactInfo = !(hiddenContactInfo.contains(contactInfo));
			}

			// INVISIBLE, not GONE, so an unticked row keeps its width for the checkmark.
			view.findViewById(R.id.checkmark).setVisibility(showContactInfo ? View.VISIBLE : View.INVISIBLE);
			
			TextView tv = ((TextView) view.findViewById(R.id.contact_info));
			tv.setText(contactInfo);
			tv.setSelected(showContactInfo);

			return view;
		}

		@Override
		public boolean isChildSelectable(int i, int i1) {
			return true;
		}
	}

	/**
	 * Called only when the user confirms the finished screen in MODE_DONE.
	 */
	public interface PhoneContactsDeselectedListener {
		void allPhoneContactsRemoved();
	}
	
	/**
	 * MODE_INVITE shows the list, MODE_RESULT_CONTINUE follows a job's result while more jobs
	 * remain, and MODE_DONE follows the last job's result.
	 */
	private enum InputMode {
		MODE_INVITE,
		MODE_RESULT_CONTINUE,
		MODE_DONE
	}
	
	private void modifyStatusAndButtons() {
		// Ends the progress text that sendInvitations started on the button.
		mConfirmButton.stopUpdatingText();
		switch (mInputMode) {
			case MODE_INVITE:
				mTitle.setText(R.string.now_inviting);
				mListView.setVisibility(View.VISIBLE);
				mInvitationStatus.setVisibility(View.INVISIBLE);
				mInvitationStatusIcon.setVisibility(View.INVISIBLE);
				mInvitationStatusIcon.setImageBitmap(null);
				
				mConfirmButton.setText(R.string.invite);
				mDecline.setText(R.string.bttn_cancel_lower);
				break;
			case MODE_RESULT_CONTINUE:
				// This mode is entered only with jobs still queued, so the head here is the next
				// job to send.
				int pubType = mPublicityQueue.peek().getInvitationType();
				mTitle.setText(R.string.now_inviting);
				mListView.setVisibility(View.INVISIBLE);
				mInvitationStatus.setVisibility(View.VISIBLE);
				mInvitationStatus.setText(getString(R.string.do_you_want_to_continue_invitations, getString(pubType == PublicityJob.INVITATION_FLAG_PHONE ? R.string.text_message : R.string.email)));
				mInvitationStatusIcon.setVisibility(View.VISIBLE);
				mInvitationStatusIcon.setImageResource(pubType == PublicityJob.INVITATION_FLAG_PHONE ? R.drawable.reveal_phone_on : R.drawable.reveal_email_on);
				
				mConfirmButton.setText(R.string.continue_text);
				mDecline.setText(R.string.stop_invites);
				break;
			case MODE_DONE:
				mTitle.setText(R.string.invitations_sent);
				mListView.setVisibility(View.INVISIBLE);
				mInvitationStatus.setVisibility(View.VISIBLE);
				mInvitationStatus.setText(R.string.all_done_no_invitations_to_send);
				mInvitationStatusIcon.setImageResource(R.drawable.transmission_success);
				mInvitationStatusIcon.setVisibility(View.VISIBLE);
				mConfirmButton.setText(R.string.bttn_done_lower);
				// In this mode the negative button is a retry, which onNegativeClicked handles by
				// going back to the list.
				mDecline.setText(R.string.bttn_retry_lower);
				break;
		}
	}
	
	public void onPositiveClicked(View view) {
		switch (mInputMode) {
			case MODE_INVITE:
				sendInvitations();
				break;
			case MODE_RESULT_CONTINUE:
				peekAtNextJobAndInvite();
				break;
			case MODE_DONE:
				if (mListener != null) {
	                mListener.allPhoneContactsRemoved();
                }
				dismiss();
				break;
		}
	}
	
	/**
	 * The button is disabled while the job list is built off the main thread and enabled again
	 * before the first job is sent.
	 */
	private void sendInvitations() {
		mConfirmButton.startUpdatingText(getString(R.string.inviting));
		mConfirmButton.setEnabled(false);
		
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... voids) {
				// Clears earlier jobs, so a retry builds its jobs again from the current ticks.
				mPublicityQueue.clear();
				
				List<String> phoneRecipients = new ArrayList<String>();
				List<String> emailRecipients = new ArrayList<String>();

				for (int i = 0, l = mPhoneContacts.size(); i < l; i++) {
					TempPhoneContact contact = mPhoneContacts.get(i);
					// With phones [p1, p2], emails [e1] and {p2} unticked, p1 goes to the phone
					// list and e1 to the email list.
					Set<String> hiddenContactInfo = mDeselectedContactInfoMap.containsKey(i) ? mDeselectedContactInfoMap.get(i) : new HashSet<String>();
					
					List<String> validPhoneNumbers = new ArrayList<String>(contact.getPhoneNumbers());
					validPhoneNumbers.removeAll(hiddenContactInfo);
					phoneRecipients.addAll(validPhoneNumbers);
					
					List<String> validEmails = new ArrayList<String>(contact.getEmails());
					validEmails.removeAll(hiddenContactInfo);
					emailRecipients.addAll(validEmails);
				}
				
				// Each job is added only when it has recipients, the phone job before the email
				// job; if both lists are empty, nothing is queued and nothing is sent.
				if (!phoneRecipients.isEmpty()) {
					PublicityJob phonePub = new PublicityJob(PublicityJob.INVITATION_FLAG_PHONE, phoneRecipients);
					mPublicityQueue.add(phonePub);
				}
				
				if (!emailRecipients.isEmpty()) {
					PublicityJob emailPub = new PublicityJob(PublicityJob.INVITATION_FLAG_EMAIL, emailRecipients);
					mPublicityQueue.add(emailPub);
                }
				
				return null;
			}
			
			@Override
			protected void onPostExecute(Void aVoid) {
				super.onPostExecute(aVoid);
				mConfirmButton.setEnabled(true);
				// Runs on the main thread once the queue is built and starts the head job.
				peekAtNextJobAndInvite();
			}
		}.execute();
	}
	
	public void onNegativeClicked(View view) {
		switch (mInputMode) {
			case MODE_INVITE:
			case MODE_RESULT_CONTINUE:
				dismiss();
				break;
			case MODE_DONE:
				// Back to the list with the earlier unticked entries kept.
				mInputMode = InputMode.MODE_INVITE;
				modifyStatusAndButtons();
				break;
		}
	}
	
	/**
	 * peek rather than poll keeps the job at the head while the other app is open, so saved state
	 * still holds it; onActivityResult removes it.
	 */
	public void peekAtNextJobAndInvite() {
		if (!mPublicityQueue.isEmpty()) {
			PublicityJob nextJob = mPublicityQueue.peek();
			if (nextJob.getInvitationType() == PublicityJob.INVITATION_FLAG_PHONE) {
				createAndLaunchSMSIntent(nextJob.getRecipients());
			} else if (nextJob.getInvitationType() == PublicityJob.INVITATION_FLAG_EMAIL) {
				createAndLaunchEmailIntent(nextJob.getRecipients());
			}
		}
	}
	
	public void createAndLaunchSMSIntent(List<String> phoneNumbers) {
		// Numbers are joined with semicolons, so [111, 222] becomes "smsto:111;222".
		Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + TextUtils.join(";", phoneNumbers)));
		intent.putExtra("sms_body", getString(R.string.tell_friend_sms_body));
		try {
			startActivityForResult(intent, REQ_CODE_TEXT_RECIPIENTS);
		} catch (ActivityNotFoundException e) {
			// No app can send it: the job ends as a cancel does.
			onActivityResult(REQ_CODE_TEXT_RECIPIENTS, Activity.RESULT_CANCELED, null);
		}
	}
	
	public void createAndLaunchEmailIntent(List<String> emailAddresses) {
		// A bare mailto address with all recipients in BCC, so no recipient sees the others.
		Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
		intent.putExtra(Intent.EXTRA_SUBJECT, Application.get().getString(R.string.download_mask_title));
		intent.putExtra(Intent.EXTRA_TEXT, Application.get().getString(R.string.tell_friend_email_body));
		intent.putExtra(Intent.EXTRA_BCC, emailAddresses.toArray(new String[emailAddresses.size()]));
		try {
			startActivityForResult(intent, REQ_CODE_EMAIL_RECIPIENTS);
		} catch (ActivityNotFoundException e) {
			// No app can send it: the job ends as a cancel does.
			onActivityResult(REQ_CODE_EMAIL_RECIPIENTS, Activity.RESULT_CANCELED, null);
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any result, even a cancel, ends the head job: a queue of [phone, email] becomes [email]
		// and MODE_RESULT_CONTINUE after the SMS app returns, then empty and MODE_DONE after the
		// email app returns.
		if (requestCode == REQ_CODE_TEXT_RECIPIENTS || requestCode == REQ_CODE_EMAIL_RECIPIENTS) {
			mPublicityQueue.poll();
			mInputMode = mPublicityQueue.isEmpty() ? InputMode.MODE_DONE : InputMode.MODE_RESULT_CONTINUE;
			modifyStatusAndButtons();
		}
	}
	
}
