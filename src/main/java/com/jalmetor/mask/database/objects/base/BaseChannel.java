/*
 * Maps one row of the channel table onto typed fields: it loads them from a Cursor, tracks edits
 * and produces the columns to write back. hydrate reads every column through its setter, then
 * snapshots the loaded values into mOriginalValues and clears the dirty flag. getContentValues
 * later passes that snapshot and the current fields to DatabaseHelper.createDiff. onAfterSave and
 * onAfterDelete refresh the snapshot, so each later diff is measured from the last persisted
 * state. Static helpers count and delete rows directly with SQL text built by string
 * concatenation.
 */
package com.jalmetor.mask.database.objects.base;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

import com.jalmetor.mask.database.DatabaseHelper;
import com.jalmetor.mask.database.PersistentObject;

import java.util.List;

import org.json.JSONObject;

public abstract class BaseChannel extends PersistentObject
{
	/**
	 * getCount uses this as its base text and appends a WHERE clause to it when conditions are
	 * given.
	 */
	private static final String COUNT_STATEMENT = "SELECT COUNT(_id) FROM channel";

	public static final String F_ID = "_id";
	public static final String F_GLOBAL_ID = "global_id";
	public static final String F_CHANNEL_TYPE = "channel_type";
	public static final String F_ACCESS_TYPE = "access_type";
	public static final String F_PLACE_ID = "place_id";
	public static final String F_PLACE_TYPE = "place_type";
	public static final String F_PLACE_NAME = "place_name";
	public static final String F_PASSCODE_VALIDATED = "passcode_validated";
	public static final String F_NAME = "name";
	public static final String F_USER_FRIENDLY_NAME = "user_friendly_name";
	public static final String F_IMAGE = "image";
	public static final String F_PURPOSE = "purpose";
	public static final String F_GUIDELINE_FLAG = "guideline_flag";
	public static final String F_TOTAL_SUBSCRIBERS = "total_subscribers";
	public static final String F_CREATOR_ID = "creator_id";
	public static final String F_RECIPIENT_ID = "recipient_id";
	public static final String F_NEARBY_MIN_LATITUDE = "nearby_min_latitude";
	public static final String F_NEARBY_MIN_LONGITUDE = "nearby_min_longitude";
	public static final String F_NEARBY_MAX_LATITUDE = "nearby_max_latitude";
	public static final String F_NEARBY_MAX_LONGITUDE = "nearby_max_longitude";
	public static final String F_WORLDWIDE = "worldwide";
	public static final String F_SUBSCRIPTION_STATE = "subscription_state";
	public static final String F_NOTIFICATION_SETTING = "notification_setting";
	public static final String F_LAST_VIEWED = "last_viewed";
	public static final String F_LAST_SUBSCRIPTION_COUNT_CHANGE_TIME = "last_subscription_count_change_time";
	public static final String F_ACTIVE = "active";
	public static final String F_ACTIVE_LAST_UPDATED = "active_last_updated";
	public static final String F_LAST_MESSAGE_ID = "last_message_id";
	public static final String F_DRAFT_MESSAGE_ID = "draft_message_id";

	public static final String TABLE_NAME = "channel";

	private static final String ERROR_MSG_CLOSED_CURSOR = "Tried to hyrdate Channel from closed cursor.";
	/**
	 * The %s is filled with the failing column constant, so a failure on F_GUIDELINE_FLAG reads
	 * "Error fetching column 'guideline_flag' from table 'channel'".
	 */
	private static final String ERROR_MSG_HYDRATE = "Error fetching column '%s' from table 'channel'";
	private static final String EMPTY_STRING = "";
	/**
	 * Unlike getContentValues and populateOriginalValues, this list includes _id. It holds all 29
	 * columns in the same order hydrate reads them, and getAllColumnNames returns this same array
	 * instance.
	 */
	public static final String[] ALL_COLUMN_NAMES = 
	{
		F_ID,
		F_GLOBAL_ID,
		F_CHANNEL_TYPE,
		F_ACCESS_TYPE,
		F_PLACE_ID,
		F_PLACE_TYPE,
		F_PLACE_NAME,
		F_PASSCODE_VALIDATED,
		F_NAME,
		F_USER_FRIENDLY_NAME,
		F_IMAGE,
		F_PURPOSE,
		F_GUIDELINE_FLAG,
		F_TOTAL_SUBSCRIBERS,
		F_CREATOR_ID,
		F_RECIPIENT_ID,
		F_NEARBY_MIN_LATITUDE,
		F_NEARBY_MIN_LONGITUDE,
		F_NEARBY_MAX_LATITUDE,
		F_NEARBY_MAX_LONGITUDE,
		F_WORLDWIDE,
		F_SUBSCRIPTION_STATE,
		F_NOTIFICATION_SETTING,
		F_LAST_VIEWED,
		F_LAST_SUBSCRIPTION_COUNT_CHANGE_TIME,
		F_ACTIVE,
		F_ACTIVE_LAST_UPDATED,
		F_LAST_MESSAGE_ID,
		F_DRAFT_MESSAGE_ID
	};

	private long mGlobalId;
	private int mChannelType;
	private int mAccessType;
	private long mPlaceId;
	private String mPlaceType;
	private String mPlaceName;
	/**
	 * Stored in the table as an integer; hydrate maps only 1 to true. The same applies to
	 * mWorldwide and mActive.
	 */
	private boolean mPasscodeValidated;
	private String mName;
	private String mUserFriendlyName;
	private String mImage;
	private String mPurpose;
	private int mGuidelineFlag;
	private int mTotalSubscribers;
	private long mCreatorId;
	private long mRecipientId;
	private double mNearbyMinLatitude;
	private double mNearbyMinLongitude;
	private double mNearbyMaxLatitude;
	private double mNearbyMaxLongitude;
	private boolean mWorldwide;
	private int mSubscriptionState;
	private int mNotificationSetting;
	/**
	 * Timestamps here and in mLastSubscriptionCountChangeTime and mActiveLastUpdated are kept as
	 * doubles and read with getDouble.
	 */
	private double mLastViewedTime;
	private double mLastSubscriptionCountChangeTime;
	private boolean mActive;
	private double mActiveLastUpdated;
	private long mLastMessageId;
	private long mDraftMessageId;

	/**
	 * Package-private snapshot of the column values as last loaded, saved or deleted. It stays
	 * null until populateOriginalValues first runs, so a freshly constructed object has no
	 * snapshot to diff against.
	 */
	ContentValues mOriginalValues;

	public BaseChannel(SQLiteOpenHelper databaseHelper)
	{
		super(databaseHelper);
	}

	public BaseChannel(SQLiteOpenHelper databaseHelper, Cursor cursor, boolean allowPartial)
	{
		super(databaseHelper, cursor, allowPartial);
	}

	/**
	 * Assigns fields directly rather than through the setters, so setting defaults does not mark
	 * the object dirty. Most defaults are zero, false or empty strings. The exceptions are a
	 * guideline flag of 1, a notification setting of 2, a last-viewed time of -1 and message ids
	 * of -1.
	 */
	@Override
	protected void initNewObject()
	{
		super.initNewObject();

		mGlobalId = 0;
		mChannelType = 0;
		mAccessType = 0;
		mPlaceId = 0;
		mPlaceType = EMPTY_STRING;
		mPlaceName = EMPTY_STRING;
		mPasscodeValidated = false;
		mName = EMPTY_STRING;
		mUserFriendlyName = EMPTY_STRING;
		mImage = EMPTY_STRING;
		mPurpose = EMPTY_STRING;
		mGuidelineFlag = 1;
		mTotalSubscribers = 0;
		mCreatorId = 0;
		mRecipientId = 0;
		mNearbyMinLatitude = 0;
		mNearbyMinLongitude = 0;
		mNearbyMaxLatitude = 0;
		mNearbyMaxLongitude = 0;
		mWorldwide = false;
		mSubscriptionState = 0;
		mNotificationSetting = 2;
		mLastViewedTime = (double) -1;
		mLastSubscriptionCountChangeTime = (double) 0;
		mActive = false;
		mActiveLastUpdated = 0;
		mLastMessageId = -1;
		mDraftMessageId = -1;
	}

	@Override
	public String[] getAllColumnNames()
	{
		return ALL_COLUMN_NAMES;
	}

	@Override
	public void hydrate(Cursor cursor, boolean allowPartial)
	{
		// A closed cursor fails straight away, even when allowPartial is true, because no column
		// could be read from it.
		if (cursor.isClosed())
		{
			throw new PersistentObjectHydrateException(ERROR_MSG_CLOSED_CURSOR);
		}

		// Each column gets its own try block with the same rule. getColumnIndexOrThrow throws
		// IllegalArgumentException when the column is missing from the cursor's projection. With
		// allowPartial false, the error is printed and rethrown wrapped, and the fields set before
		// it stay changed. With allowPartial true, the object is flagged incomplete, the field
		// keeps its previous value and reading carries on with the next column.
		try
		{
			// The row id goes through setId on the parent class. It is never added to the content
			// values or the snapshot, so it never appears in a diff.
			setId(cursor.getLong(cursor.getColumnIndexOrThrow(F_ID)));
		}
		catch (Exception e)
		{
			if (!allowPartial)
			{
				e.printStackTrace();
				throw new PersistentObjectHydrateException(String.format(ERROR_MSG_HYDRATE, F_ID), e);
			}
			else
			{
				setIsComplete(false);
			}
		}

		try
		{
			setGlobalId(cursor.getLong(cursor.getColumnIndexOrThrow(F_GLOBAL_ID)));
		}
		catch (Exception e)
		{
			if (!allowPartial)
			{
				e.printStackTrace();
				throw new PersistentObjectHydrateException(String.format(ERROR_MSG_HYDRATE, F_GLOBAL_ID), e);
			}
			else
			{
				setIsComplete(false);
			}
		}

		try
		{
			setChannelType(cursor.getInt(cursor.getColumnIndexOrThrow(F_CHANNEL_TYPE)));
		}
		catch (Exception e)
		{
			if (!allowPartial)
			{
				e.printStackTrace();
				throw new PersistentObjectHydrateException(String.format(ERROR_MSG_HYDRATE, F_CHANNEL_TYPE), e);
			}
			else
			{
				setIsComplete(false);
			}
		}

		try
		{
			setAccessType(cursor.getInt(cursor.getColumnIndexOrThrow(F_ACCESS_TYPE)));
		}
		catch (Exception e)
		{
			if (!allowPartial)
			{
				e.printStackTrace();
				throw new PersistentObjectHydrateException(String.format(ERROR_MSG_HYDRATE, F_ACCESS_TYPE), e);
			}
			else
			{
				setIsComplete(false);
			}
		}

		try
		{
			setPlaceId(cursor.getLong(cursor.getColumnIndexOrThrow(F_PLACE_ID)));
		}
		catch (Exception e)
		{
			if (!allowPartial)
			{
				e.printStackTrace();
				throw new PersistentObjectHydrateException(String.format(ERROR_MSG_HYDRATE, F_PLACE_ID), e);
			}
			else
			{
				setIsComplete(false);
			}
		}

		try
		{
			// Cursor.getString returns null for a SQL NULL, so string fields can end up null even
			// though initNewObject defaults them to empty strings.
			setPlaceType(cursor.getString(cursor.getColumnIndexOrThrow(F_PLACE_TYPE)));
		}
		catch (Exception e)
		{
			if (!allowPartial)
			{
				e.printStackTrace();
				throw new PersistentObjectHydrateException(String.format(ERROR_MSG_HYDRATE, F_PLACE_TYPE), e);
			}
			else
			{
				setIsComplete(false);
			}
		}

		try
		{
			setPlaceName(cursor.getString(cursor.getColumnIndexOrThrow(F_PLACE_NAME)));
		}
		catch (Exception e)
		{
			if (!allowPartial)
			{
				e.printStackTrace();
				throw new PersistentObjectHydrateException(String.format(ERROR_MSG_HYDRATE, F_PLACE_NAME), e);
			}
			else
			{
				setIsComplete(false);
			}
		}

		try
		{
			// Any stored value other than 1 reads as false. For example, 2 becomes false and is
			// written back as false on the next save.
			setPasscodeValidated(cursor.getInt(cursor.getColumnIndexOrThrow(F_PASSCODE_VALIDATED)) == 1);
		}
		catch (Exception e)
		{
			if (!allowPartial)
			{
				e.printStackTrace();
				throw new PersistentObjectHydrateException(String.format(ERROR_MSG_HYDRATE, F_PASSCODE_VALIDATED), e);
			}
			else
			{
				setIsComplete(false);
			}
		}

		try
		{
			setName(cursor.getString(cursor.getColumnIndexOrThrow(F_NAME)));
		}
		catch (Exception e)
		{
			if (!allowPartial)
			{
				e.printStackTrace();
				throw new PersistentObjectHydrateException(String.format(ERROR_MSG_HYDRATE, F_NAME), e);
			}
			else
			{
				setIsComplete(false);
			}
		}

		try
		{
			setUserFriendlyName(cursor.getString(cursor.getColumnIndexOrThrow(F_USER_FRIENDLY_NAME)));
		}
		catch (Exception e)
		{
			if (!allowPartial)
			{
				e.printStackTrace();
				throw new PersistentObjectHydrateException(String.format(ERROR_MSG_HYDRATE, F_USER_FRIENDLY_NAME), e);
			}
			else
			{
				setIsComplete(false);
			}
		}

		try
		{
			setImage(cursor.getString(cursor.getColumnIndexOrThrow(F_IMAGE)));
		}
		catch (Exception e)
		{
			if (!allowPartial)
			{
				e.printStackTrace();
				throw new PersistentObjectHydrateException(String.format(ERROR_MSG_HYDRATE, F_IMAGE), e);
			}
			else
			{
				setIsComplete(false);
			}
		}

		try
		{
			setPurpose(cursor.getString(cursor.getColumnIndexOrThrow(F_PURPOSE)));
		}
		catch (Exception e)
		{
			if (!allowPartial)
			{
				e.printStackTrace();
				throw new PersistentObjectHydrateException(String.format(ERROR_MSG_HYDRATE, F_PURPOSE), e);
			}
			else
			{
				setIsComplete(false);
			}
		}

		try
		{
			setGuidelineFlag(cursor.getInt(cursor.getColumnIndexOrThrow(F_GUIDELINE_FLAG)));
		}
		catch (Exception e)
		{
			if (!allowPartial)
			{
				e.printStackTrace();
				throw new PersistentObjectHydrateException(String.format(ERROR_MSG_HYDRATE, F_GUIDELINE_FLAG), e);
			}
			else
			{
				setIsComplete(false);
			}
		}

		try
		{
			setTotalSubscribers(cursor.getInt(cursor.getColumnIndexOrThrow(F_TOTAL_SUBSCRIBERS)));
		}
		catch (Exception e)
		{
			if (!allowPartial)
			{
				e.printStackTrace();
				throw new PersistentObjectHydrateException(String.format(ERROR_MSG_HYDRATE, F_TOTAL_SUBSCRIBERS), e);
			}
			else
			{
				setIsComplete(false);
			}
		}

		try
		{
			setCreatorId(cursor.getLong(cursor.getColumnIndexOrThrow(F_CREATOR_ID)));
		}
		catch (Exception e)
		{
			if (!allowPartial)
			{
				e.printStackTrace();
				throw new PersistentObjectHydrateException(String.format(ERROR_MSG_HYDRATE, F_CREATOR_ID), e);
			}
			else
			{
				setIsComplete(false);
			}
		}

		try
		{
			setRecipientId(cursor.getLong(cursor.getColumnIndexOrThrow(F_RECIPIENT_ID)));
		}
		catch (Exception e)
		{
			if (!allowPartial)
			{
				e.printStackTrace();
				throw new PersistentObjectHydrateException(String.format(ERROR_MSG_HYDRATE, F_RECIPIENT_ID), e);
			}
			else
			{
				setIsComplete(false);
			}
		}

		try
		{
			setNearbyMinLatitude(cursor.getDouble(cursor.getColumnIndexOrThrow(F_NEARBY_MIN_LATITUDE)));
		}
		catch (Exception e)
		{
			if (!allowPartial)
			{
				e.printStackTrace();
				throw new PersistentObjectHydrateException(String.format(ERROR_MSG_HYDRATE, F_NEARBY_MIN_LATITUDE), e);
			}
			else
			{
				setIsComplete(false);
			}
		}

		try
		{
			setNearbyMinLongitude(cursor.getDouble(cursor.getColumnIndexOrThrow(F_NEARBY_MIN_LONGITUDE)));
		}
		catch (Exception e)
		{
			if (!allowPartial)
			{
				e.printStackTrace();
				throw new PersistentObjectHydrateException(String.format(ERROR_MSG_HYDRATE, F_NEARBY_MIN_LONGITUDE), e);
			}
			else
			{
				setIsComplete(false);
			}
		}

		try
		{
			setNearbyMaxLatitude(cursor.getDouble(cursor.getColumnIndexOrThrow(F_NEARBY_MAX_LATITUDE)));
		}
		catch (Exception e)
		{
			if (!allowPartial)
			{
				e.printStackTrace();
				throw new PersistentObjectHydrateException(String.format(ERROR_MSG_HYDRATE, F_NEARBY_MAX_LATITUDE), e);
			}
			else
			{
				setIsComplete(false);
			}
		}

		try
		{
			setNearbyMaxLongitude(cursor.getDouble(cursor.getColumnIndexOrThrow(F_NEARBY_MAX_LONGITUDE)));
		}
		catch (Exception e)
		{
			if (!allowPartial)
			{
				e.printStackTrace();
				throw new PersistentObjectHydrateException(String.format(ERROR_MSG_HYDRATE, F_NEARBY_MAX_LONGITUDE), e);
			}
			else
			{
				setIsComplete(false);
			}
		}

		try
		{
			setWorldwide(cursor.getInt(cursor.getColumnIndexOrThrow(F_WORLDWIDE)) == 1);
		}
		catch (Exception e)
		{
			if (!allowPartial)
			{
				e.printStackTrace();
				throw new PersistentObjectHydrateException(String.format(ERROR_MSG_HYDRATE, F_WORLDWIDE), e);
			}
			else
			{
				setIsComplete(false);
			}
		}

		try
		{
			setSubscriptionState(cursor.getInt(cursor.getColumnIndexOrThrow(F_SUBSCRIPTION_STATE)));
		}
		catch (Exception e)
		{
			if (!allowPartial)
			{
				e.printStackTrace();
				throw new PersistentObjectHydrateException(String.format(ERROR_MSG_HYDRATE, F_SUBSCRIPTION_STATE), e);
			}
			else
			{
				setIsComplete(false);
			}
		}

		try
		{
			setNotificationSetting(cursor.getInt(cursor.getColumnIndexOrThrow(F_NOTIFICATION_SETTING)));
		}
		catch (Exception e)
		{
			if (!allowPartial)
			{
				e.printStackTrace();
				throw new PersistentObjectHydrateException(String.format(ERROR_MSG_HYDRATE, F_NOTIFICATION_SETTING), e);
			}
			else
			{
				setIsComplete(false);
			}
		}

		try
		{
			// A row whose last_viewed column holds -1 round-trips unchanged, matching the
			// initNewObject default.
			setLastViewedTime(cursor.getDouble(cursor.getColumnIndexOrThrow(F_LAST_VIEWED)));
		}
		catch (Exception e)
		{
			if (!allowPartial)
			{
				e.printStackTrace();
				throw new PersistentObjectHydrateException(String.format(ERROR_MSG_HYDRATE, F_LAST_VIEWED), e);
			}
			else
			{
				setIsComplete(false);
			}
		}

		try
		{
			setLastSubscriptionCountChangeTime(cursor.getDouble(cursor.getColumnIndexOrThrow(F_LAST_SUBSCRIPTION_COUNT_CHANGE_TIME)));
		}
		catch (Exception e)
		{
			if (!allowPartial)
			{
				e.printStackTrace();
				throw new PersistentObjectHydrateException(String.format(ERROR_MSG_HYDRATE, F_LAST_SUBSCRIPTION_COUNT_CHANGE_TIME), e);
			}
			else
			{
				setIsComplete(false);
			}
		}

		try
		{
			setActive(cursor.getInt(cursor.getColumnIndexOrThrow(F_ACTIVE)) == 1);
		}
		catch (Exception e)
		{
			if (!allowPartial)
			{
				e.printStackTrace();
				throw new PersistentObjectHydrateException(String.format(ERROR_MSG_HYDRATE, F_ACTIVE), e);
			}
			else
			{
				setIsComplete(false);
			}
		}

		try
		{
			setActiveLastUpdated(cursor.getDouble(cursor.getColumnIndexOrThrow(F_ACTIVE_LAST_UPDATED)));
		}
		catch (Exception e)
		{
			if (!allowPartial)
			{
				e.printStackTrace();
				throw new PersistentObjectHydrateException(String.format(ERROR_MSG_HYDRATE, F_ACTIVE_LAST_UPDATED), e);
			}
			else
			{
				setIsComplete(false);
			}
		}

		try
		{
			setLastMessageId(cursor.getLong(cursor.getColumnIndexOrThrow(F_LAST_MESSAGE_ID)));
		}
		catch (Exception e)
		{
			if (!allowPartial)
			{
				e.printStackTrace();
				throw new PersistentObjectHydrateException(String.format(ERROR_MSG_HYDRATE, F_LAST_MESSAGE_ID), e);
			}
			else
			{
				setIsComplete(false);
			}
		}

		try
		{
			setDraftMessageId(cursor.getLong(cursor.getColumnIndexOrThrow(F_DRAFT_MESSAGE_ID)));
		}
		catch (Exception e)
		{
			if (!allowPartial)
			{
				e.printStackTrace();
				throw new PersistentObjectHydrateException(String.format(ERROR_MSG_HYDRATE, F_DRAFT_MESSAGE_ID), e);
			}
			else
			{
				setIsComplete(false);
			}
		}


		// The snapshot is taken only after every column has been read, so it reflects the hydrated
		// state rather than defaults. In partial mode, the snapshot holds the prior values for any
		// columns that were missing.
		populateOriginalValues();

		// Every setter above set the dirty flag, so it has to be cleared last. Otherwise a freshly
		// loaded object would look modified.
		setIsDirty(false);
	}

	@Override
	public void hydrate(JSONObject json, boolean allowPartial)
	{
		// Any attempt to load this type from JSON fails with UnsupportedOperationException,
		// whatever the value of allowPartial.
		throw new UnsupportedOperationException("Hydrating a persistent object through json is not supported");
	}

	@Override
	public ContentValues getContentValues()
	{
		// The 14 is only an initial capacity; the map grows to hold all 28 non-id columns put
		// below.
		ContentValues values = new ContentValues(14);

		// Booleans are put as Boolean objects and strings may be null. Both are compared as they
		// are against the snapshot built by populateOriginalValues, which puts the same keys and
		// types.
		values.put(F_GLOBAL_ID, mGlobalId);
		values.put(F_CHANNEL_TYPE, mChannelType);
		values.put(F_ACCESS_TYPE, mAccessType);
		values.put(F_PLACE_ID, mPlaceId);
		values.put(F_PLACE_TYPE, mPlaceType);
		values.put(F_PLACE_NAME, mPlaceName);
		values.put(F_PASSCODE_VALIDATED, mPasscodeValidated);
		values.put(F_NAME, mName);
		values.put(F_USER_FRIENDLY_NAME, mUserFriendlyName);
		values.put(F_IMAGE, mImage);
		values.put(F_PURPOSE, mPurpose);
		values.put(F_GUIDELINE_FLAG, mGuidelineFlag);
		values.put(F_TOTAL_SUBSCRIBERS, mTotalSubscribers);
		values.put(F_CREATOR_ID, mCreatorId);
		values.put(F_RECIPIENT_ID, mRecipientId);
		values.put(F_NEARBY_MIN_LATITUDE, mNearbyMinLatitude);
		values.put(F_NEARBY_MIN_LONGITUDE, mNearbyMinLongitude);
		values.put(F_NEARBY_MAX_LATITUDE, mNearbyMaxLatitude);
		values.put(F_NEARBY_MAX_LONGITUDE, mNearbyMaxLongitude);
		values.put(F_WORLDWIDE, mWorldwide);
		values.put(F_SUBSCRIPTION_STATE, mSubscriptionState);
		values.put(F_NOTIFICATION_SETTING, mNotificationSetting);
		values.put(F_LAST_VIEWED, mLastViewedTime);
		values.put(F_LAST_SUBSCRIPTION_COUNT_CHANGE_TIME, mLastSubscriptionCountChangeTime);
		values.put(F_ACTIVE, mActive);
		values.put(F_ACTIVE_LAST_UPDATED, mActiveLastUpdated);
		values.put(F_LAST_MESSAGE_ID, mLastMessageId);
		values.put(F_DRAFT_MESSAGE_ID, mDraftMessageId);

		// The result depends on how createDiff treats the snapshot. mOriginalValues is still null
		// for an object that was never hydrated, saved or deleted, so createDiff alone decides
		// what a new object's first save contains.
		return DatabaseHelper.createDiff(mOriginalValues, values);
	}

	@Override
	protected void onAfterSave()
	{
		super.onAfterSave();
		populateOriginalValues();
	}

	@Override
	protected void onAfterDelete()
	{
		super.onAfterDelete();
		populateOriginalValues();
	}

	/**
	 * Copies every non-id field into the snapshot, reusing the same ContentValues after first
	 * creation. Each put overwrites its key, so no stale entry survives a refresh.
	 */
	private void populateOriginalValues()
	{
		if (mOriginalValues == null)
		{
			mOriginalValues = new ContentValues(14);
		}

		mOriginalValues.put(F_GLOBAL_ID, mGlobalId);
		mOriginalValues.put(F_CHANNEL_TYPE, mChannelType);
		mOriginalValues.put(F_ACCESS_TYPE, mAccessType);
		mOriginalValues.put(F_PLACE_ID, mPlaceId);
		mOriginalValues.put(F_PLACE_TYPE, mPlaceType);
		mOriginalValues.put(F_PLACE_NAME, mPlaceName);
		mOriginalValues.put(F_PASSCODE_VALIDATED, mPasscodeValidated);
		mOriginalValues.put(F_NAME, mName);
		mOriginalValues.put(F_USER_FRIENDLY_NAME, mUserFriendlyName);
		mOriginalValues.put(F_IMAGE, mImage);
		mOriginalValues.put(F_PURPOSE, mPurpose);
		mOriginalValues.put(F_GUIDELINE_FLAG, mGuidelineFlag);
		mOriginalValues.put(F_TOTAL_SUBSCRIBERS, mTotalSubscribers);
		mOriginalValues.put(F_CREATOR_ID, mCreatorId);
		mOriginalValues.put(F_RECIPIENT_ID, mRecipientId);
		mOriginalValues.put(F_NEARBY_MIN_LATITUDE, mNearbyMinLatitude);
		mOriginalValues.put(F_NEARBY_MIN_LONGITUDE, mNearbyMinLongitude);
		mOriginalValues.put(F_NEARBY_MAX_LATITUDE, mNearbyMaxLatitude);
		mOriginalValues.put(F_NEARBY_MAX_LONGITUDE, mNearbyMaxLongitude);
		mOriginalValues.put(F_WORLDWIDE, mWorldwide);
		mOriginalValues.put(F_SUBSCRIPTION_STATE, mSubscriptionState);
		mOriginalValues.put(F_NOTIFICATION_SETTING, mNotificationSetting);
		mOriginalValues.put(F_LAST_VIEWED, mLastViewedTime);
		mOriginalValues.put(F_LAST_SUBSCRIPTION_COUNT_CHANGE_TIME, mLastSubscriptionCountChangeTime);
		mOriginalValues.put(F_ACTIVE, mActive);
		mOriginalValues.put(F_ACTIVE_LAST_UPDATED, mActiveLastUpdated);
		mOriginalValues.put(F_LAST_MESSAGE_ID, mLastMessageId);
		mOriginalValues.put(F_DRAFT_MESSAGE_ID, mDraftMessageId);
	}

	public static long getCount(SQLiteOpenHelper databaseHelper)
	{
		// Passing null makes the one-argument form count every row in the table.
		return getCount(databaseHelper, null);
	}

	/**
	 * conditions is inserted as raw SQL after WHERE, with no argument binding. For example,
	 * "active = 1" yields "SELECT COUNT(_id) FROM channel WHERE active = 1". simpleQueryForLong
	 * returns the first column of the single result row, which is the count.
	 */
	public static long getCount(SQLiteOpenHelper databaseHelper, String conditions)
	{
		SQLiteStatement statement;
		if (conditions == null)
		{
			statement = databaseHelper.getReadableDatabase().compileStatement(COUNT_STATEMENT);
		}
		else
		{
			statement = databaseHelper.getReadableDatabase().compileStatement(COUNT_STATEMENT + " WHERE " + conditions);
		}
		
		long count = statement.simpleQueryForLong();

		// The compiled statement is closed once the count has been read, on the success path.
		statement.close();

		return count;
	}

	/**
	 * True only when the unfiltered count is exactly 0.
	 */
	public static boolean isTableEmpty(SQLiteOpenHelper databaseHelper)
	{
		return getCount(databaseHelper, null) == 0;
	}

	public static int deleteById(SQLiteOpenHelper databaseHelper, long id, boolean shouldInvert)
	{
		// With shouldInvert false, id 5 builds "_id = 5" and removes that row. With shouldInvert
		// true, it builds "_id <> 5" and removes every other row. The return value is the number
		// of rows deleted.
		return databaseHelper.getWritableDatabase().delete(TABLE_NAME, F_ID + (shouldInvert ? " <> " : " = ") + id, null);
	}

	/**
	 * Builds a comma-separated id list, so [3, 7] becomes "_id IN (3, 7)", or "_id NOT IN (3, 7)"
	 * when inverted. An empty list yields "IN ()", which SQLite accepts as an empty set: nothing
	 * is deleted, or every row is deleted when inverted.
	 */
	public static int deleteByIds(SQLiteOpenHelper databaseHelper, List<Long> ids, boolean shouldInvert)
	{
		String idsString = "";
		for (int i = 0; i < ids.size(); i++)
		{
			// The empty-string test stops a separator being placed before the first id.
			if (!idsString.equals(""))
			{
				idsString += ", ";
			}

			idsString += String.valueOf(ids.get(i));
		}

		return databaseHelper.getWritableDatabase().delete(TABLE_NAME, F_ID + (shouldInvert ? " NOT" : "") + " IN (" + idsString + ")", null);
	}

	@Override
	public String getIdColumnName()
	{
		// Names the primary-key column; hydrate reads it separately from the diffed fields.
		return F_ID;
	}

	@Override
	public String getTableName()
	{
		return TABLE_NAME;
	}

	@Override
	public JSONObject getJSONObject()
	{
		// Always returns null for this type, in line with JSON hydration throwing.
		return null;
	}

	public long getGlobalId()
	{
		return mGlobalId;
	}

	/**
	 * Every setter follows this shape: it stores the value and marks the object dirty, even when
	 * the new value equals the old one. Whether a column is actually written is decided later by
	 * the diff against mOriginalValues, not by the dirty flag.
	 */
	public void setGlobalId(long value)
	{
		mGlobalId = value;
		setIsDirty(true);
	}

	public int getChannelType()
	{
		return mChannelType;
	}

	public void setChannelType(int value)
	{
		mChannelType = value;
		setIsDirty(true);
	}

	public int getAccessType()
	{
		return mAccessType;
	}

	public void setAccessType(int value)
	{
		mAccessType = value;
		setIsDirty(true);
	}

	public long getPlaceId()
	{
		return mPlaceId;
	}

	public void setPlaceId(long value)
	{
		mPlaceId = value;
		setIsDirty(true);
	}

	public String getPlaceType()
	{
		return mPlaceType;
	}

	/**
	 * Accepts null. A null here is put into the content values as null and compared against the
	 * snapshot like any other value.
	 */
	public void setPlaceType(String value)
	{
		mPlaceType = value;
		setIsDirty(true);
	}

	public String getPlaceName()
	{
		return mPlaceName;
	}

	public void setPlaceName(String value)
	{
		mPlaceName = value;
		setIsDirty(true);
	}

	public boolean isPasscodeValidated()
	{
		return mPasscodeValidated;
	}

	public void setPasscodeValidated(boolean value)
	{
		mPasscodeValidated = value;
		setIsDirty(true);
	}

	public String getName()
	{
		return mName;
	}

	public void setName(String value)
	{
		mName = value;
		setIsDirty(true);
	}

	public String getUserFriendlyName()
	{
		return mUserFriendlyName;
	}

	public void setUserFriendlyName(String value)
	{
		mUserFriendlyName = value;
		setIsDirty(true);
	}

	public String getImage()
	{
		return mImage;
	}

	public void setImage(String value)
	{
		mImage = value;
		setIsDirty(true);
	}

	public String getPurpose()
	{
		return mPurpose;
	}

	public void setPurpose(String value)
	{
		mPurpose = value;
		setIsDirty(true);
	}

	public int getGuidelineFlag()
	{
		return mGuidelineFlag;
	}

	/**
	 * initNewObject starts this at 1 rather than 0; the setter imposes no range on later values.
	 */
	public void setGuidelineFlag(int value)
	{
		mGuidelineFlag = value;
		setIsDirty(true);
	}

	public int getTotalSubscribers()
	{
		return mTotalSubscribers;
	}

	public void setTotalSubscribers(int value)
	{
		mTotalSubscribers = value;
		setIsDirty(true);
	}

	public long getCreatorId()
	{
		return mCreatorId;
	}

	public void setCreatorId(long value)
	{
		mCreatorId = value;
		setIsDirty(true);
	}

	public long getRecipientId()
	{
		return mRecipientId;
	}

	public void setRecipientId(long value)
	{
		mRecipientId = value;
		setIsDirty(true);
	}

	public double getNearbyMinLatitude()
	{
		return mNearbyMinLatitude;
	}

	public void setNearbyMinLatitude(double value)
	{
		mNearbyMinLatitude = value;
		setIsDirty(true);
	}

	public double getNearbyMinLongitude()
	{
		return mNearbyMinLongitude;
	}

	public void setNearbyMinLongitude(double value)
	{
		mNearbyMinLongitude = value;
		setIsDirty(true);
	}

	public double getNearbyMaxLatitude()
	{
		return mNearbyMaxLatitude;
	}

	public void setNearbyMaxLatitude(double value)
	{
		mNearbyMaxLatitude = value;
		setIsDirty(true);
	}

	public double getNearbyMaxLongitude()
	{
		return mNearbyMaxLongitude;
	}

	public void setNearbyMaxLongitude(double value)
	{
		mNearbyMaxLongitude = value;
		setIsDirty(true);
	}

	public boolean isWorldwide()
	{
		return mWorldwide;
	}

	public void setWorldwide(boolean value)
	{
		mWorldwide = value;
		setIsDirty(true);
	}

	public int getSubscriptionState()
	{
		return mSubscriptionState;
	}

	public void setSubscriptionState(int value)
	{
		mSubscriptionState = value;
		setIsDirty(true);
	}

	public int getNotificationSetting()
	{
		return mNotificationSetting;
	}

	public void setNotificationSetting(int value)
	{
		mNotificationSetting = value;
		setIsDirty(true);
	}

	public double getLastViewedTime()
	{
		return mLastViewedTime;
	}

	public void setLastViewedTime(double value)
	{
		mLastViewedTime = value;
		setIsDirty(true);
	}

	public double getLastSubscriptionCountChangeTime()
	{
		return mLastSubscriptionCountChangeTime;
	}

	public void setLastSubscriptionCountChangeTime(double value)
	{
		mLastSubscriptionCountChangeTime = value;
		setIsDirty(true);
	}

	public boolean isActive()
	{
		return mActive;
	}

	public void setActive(boolean value)
	{
		mActive = value;
		setIsDirty(true);
	}

	public double getActiveLastUpdated()
	{
		return mActiveLastUpdated;
	}

	public void setActiveLastUpdated(double value)
	{
		mActiveLastUpdated = value;
		setIsDirty(true);
	}

	public long getLastMessageId()
	{
		return mLastMessageId;
	}

	public void setLastMessageId(long value)
	{
		mLastMessageId = value;
		setIsDirty(true);
	}

	public long getDraftMessageId()
	{
		return mDraftMessageId;
	}

	public void setDraftMessageId(long value)
	{
		mDraftMessageId = value;
		setIsDirty(true);
	}
}
