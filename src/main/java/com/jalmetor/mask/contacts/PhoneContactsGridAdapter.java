/*
 * Binds phone contacts from a cursor to square grid tiles a third of the screen width wide, each
 * showing a photo, a name, an optional first-letter header, and phone, email and remove buttons.
 * newView builds a tile and its ViewHolder once, and bindView fills it from a PhoneContact built
 * from the cursor row and cached by phone_id until the cursor is swapped. All three buttons share
 * one click listener and carry the row position as their tag, so the listener can load the contact
 * with retrievePhoneContact(int). dump releases the cursor through changeCursor(null).
 */
package com.jalmetor.mask.contacts;

import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cursoradapter.widget.CursorAdapter;

import com.jalmetor.library.interfaces.Dumpable;
import com.jalmetor.mask.Constants;
import com.jalmetor.mask.R;
import com.jalmetor.mask.database.DatabaseManager;
import com.jalmetor.mask.database.objects.PhoneContact;
import com.jalmetor.mask.glide.GlideApp;
import com.jalmetor.mask.glide.GlideRequest;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class PhoneContactsGridAdapter extends CursorAdapter implements Dumpable {

	/**
	 * Tile side in pixels: a 1080-pixel-wide screen gives 360.
	 */
	final int TILE_DIMENSION;
	/**
	 * Index of the phone_id column, or -1 while there is no valid cursor.
	 */
	int mRowGlobalIDColumn;
	/**
	 * Contacts keyed by phone_id; swapCursor clears it so rows of a new cursor are built again.
	 */
	private Map<Long, PhoneContact> mPhoneContactCache;
    View.OnClickListener mSubItemClickListener;
	
	DatabaseManager mDbManager; 

	public PhoneContactsGridAdapter(Context context, Cursor c, View.OnClickListener listener) {
		super(context, c, 0);
		TILE_DIMENSION = context.getResources().getDisplayMetrics().widthPixels / 3;
		mDbManager = DatabaseManager.getInstance();
		mPhoneContactCache = new HashMap<Long, PhoneContact>();
		// mDataValid is set by the superclass constructor from whether a cursor was given.
		mRowGlobalIDColumn = mDataValid ? c.getColumnIndexOrThrow("phone_id") : -1;
        mSubItemClickListener = listener;
	}
	
	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		View v = View.inflate(context, R.layout.contacts_tile_item_phone_contact, null);
		v.setLayoutParams(new AbsListView.LayoutParams(TILE_DIMENSION, TILE_DIMENSION));
		((TextView) v.findViewById(R.id.name)).setSelected(true);
		View nameBackdrop = v.findViewById(R.id.name_backdrop);
		ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) nameBackdrop.getLayoutParams();
		// The name backdrop starts a quarter of the way down the tile, 90 pixels on a 360-pixel
		// tile.
		params.topMargin = TILE_DIMENSION / 4;
		
		ViewHolder holder = createViewHolder(v);
		// The shared listener tells rows apart by the tags bindView sets on these buttons.
		holder.mPhoneEmailContainer.findViewById(R.id.bttn_phone).setOnClickListener(mSubItemClickListener);
		holder.mPhoneEmailContainer.findViewById(R.id.bttn_email).setOnClickListener(mSubItemClickListener);
        holder.mXButton.setOnClickListener(mSubItemClickListener);
		
		// bindView reads the holder back from this tag key.
		v.setTag(R.id.view_tag_retainer, holder);
		
		return v;
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		// The row position, not phone_id, serves as the data id stored in every tag.
		int dataID = cursor.getPosition();
		PhoneContact contact = retrievePhoneContact(dataID);
		view.setTag(R.id.view_tag_data_id, Integer.valueOf(dataID));    
		
		ViewHolder holder = (ViewHolder) view.getTag(R.id.view_tag_retainer);
		holder.mFront.setVisibility(View.VISIBLE);
		holder.mName.setText(contact.getFullName().trim().isEmpty() ? context.getString(R.string.no_name_parentheses) : contact.getFullName().toLowerCase(Locale.getDefault()));

		// Image source: the app image for a Mask user who has one, otherwise the phone's image
		// URI, otherwise null, which leaves the placeholder.
		GlideRequest<Drawable> request = GlideApp.with(context)
                .load(contact.isMaskUser() && !TextUtils.isEmpty(contact.getAppImageUrl())
                        ? Constants.mediaUrl("https://media.example/images/") + contact.getAppImageUrl()
                        : TextUtils.isEmpty(contact.getPhoneImageUri()) ? null : contact.getPhoneImageUri())
				.placeholder(R.drawable.mask_stock_photo);

		request.override(TILE_DIMENSION, TILE_DIMENSION)
				.centerCrop()
				.into(holder.mForeground);

		String name = contact.getFullName().trim();
		// Uppercased first letter of the trimmed name, or an empty string for a blank name, so
		// blank names group together.
		String letter = name.isEmpty() ? "" : String.valueOf(Character.toUpperCase(name.charAt(0)));
		
		// The header shows only where the letter changes from the row before: after "anna", "alex"
		// hides it. The first row always shows it.
		if (cursor.moveToPrevious()) {
			PhoneContact resetContact = retrievePhoneContact(cursor);
			String previousName = resetContact.getFullName().trim();
			String previousLetter = previousName.isEmpty() ? "" : String.valueOf(Character.toUpperCase(previousName.charAt(0)));
			
			if (!previousLetter.equals(letter)) {
				holder.mLetter.setVisibility(View.VISIBLE);
				holder.mLetter.setText(letter);
			} else {
				holder.mLetter.setVisibility(View.GONE);
			}
		} else {
			holder.mLetter.setVisibility(View.VISIBLE);
			holder.mLetter.setText(letter);
		}
		
		holder.mMaskThumbnail.setVisibility(contact.isMaskUser() ? View.VISIBLE : View.GONE);
		
		View phone = holder.mPhoneEmailContainer.findViewById(R.id.bttn_phone);
		phone.setVisibility(TextUtils.isEmpty(contact.getPhoneNumbers()) ? View.GONE : View.VISIBLE);
		phone.setTag(dataID);

		View email = holder.mPhoneEmailContainer.findViewById(R.id.bttn_email);
		email.setVisibility(TextUtils.isEmpty(contact.getEmails()) ? View.GONE : View.VISIBLE);
		email.setTag(dataID);
		
		// The separator shows only when the contact has both a phone number and an email.
		holder.mPhoneEmailContainer.findViewById(R.id.separator).setVisibility(TextUtils.isEmpty(contact.getPhoneNumbers()) || TextUtils.isEmpty(contact.getEmails()) ? View.INVISIBLE : View.VISIBLE);

        holder.mXButton.setTag(dataID);

		// Reset for recycled tiles.
		holder.mOverlay.setVisibility(View.INVISIBLE);
		
		// Moves the cursor forward again to undo the moveToPrevious above, so it returns to the
		// row being bound.
		cursor.moveToNext();
	}
	
	ViewHolder createViewHolder(View v) {
		View front = v.findViewById(R.id.front);
		return new ViewHolder(
				front, 
				(ImageView) front.findViewById(R.id.foreground), 
				(TextView) front.findViewById(R.id.letter), 
				(TextView) front.findViewById(R.id.name), 
				v.findViewById(R.id.mask_thumbnail), 
				(View) v.findViewById(R.id.bttn_phone).getParent(),
				v.findViewById(R.id.bttn_x),
				front.findViewById(R.id.overlay),
                v.findViewById(R.id.search_overlay));
	}

	@Override
	public Cursor swapCursor(Cursor newCursor) {
		mPhoneContactCache.clear();
		Cursor oldCursor = super.swapCursor(newCursor);
		// The column index is looked up again for the new cursor, or -1 when it is not valid.
		mRowGlobalIDColumn = mDataValid ? newCursor.getColumnIndexOrThrow("phone_id") : -1;
		return oldCursor;
	}

	@Override
	public long getItemId(int position) {
		// Returns the row's phone_id, or 0 when there is no valid cursor or the position cannot be
		// reached.
		return mDataValid && mCursor != null && mCursor.moveToPosition(position) ? mCursor.getLong(mRowGlobalIDColumn) : 0;
	}

	/**
	 * Leaves the cursor on the given position.
	 */
	public PhoneContact retrievePhoneContact(int position) {
		Cursor c = getCursor();
		c.moveToPosition(position);
		return retrievePhoneContact(getCursor());
	}

	/**
	 * Reads the row at the cursor's current position and restores that position before returning.
	 */
	private PhoneContact retrievePhoneContact(Cursor c) {
		int dataPosition = c.getPosition();
		c.moveToPosition(dataPosition);
		
		long dataID = c.getLong(c.getColumnIndex("phone_id"));
		PhoneContact existingContact = mPhoneContactCache.get(dataID);
		if (existingContact == null) {
			// Built once for each phone_id and served from the cache after that.
			existingContact = new PhoneContact(mDbManager, c, false);
			mPhoneContactCache.put(dataID, existingContact);
		}
		c.moveToPosition(dataPosition);
		return existingContact;
	}

	@Override
	public void dump() {
		changeCursor(null);
	}
	
	class ViewHolder {
        View mFront, mMaskThumbnail, mPhoneEmailContainer, mXButton, mOverlay, mSearchOverlay;
		ImageView mForeground;
		TextView mLetter, mName;

        ViewHolder(View front, ImageView foreground, TextView letter, TextView name, View maskThumbnail, View phoneEmailContainer, View xButton, View overlay, View searchOverlay) {
			mFront = front;
			mForeground = foreground;
			mLetter = letter;
			mName = name;
			mMaskThumbnail = maskThumbnail;
			mPhoneEmailContainer = phoneEmailContainer;
            mXButton = xButton;
			mOverlay = overlay;
			mSearchOverlay = searchOverlay;
		}
	}
	
}
