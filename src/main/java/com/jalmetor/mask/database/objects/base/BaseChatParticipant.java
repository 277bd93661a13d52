/*
 * Holds one row of the chat_participant SQLite table as 21 typed fields, plus the row id stored
 * through the inherited setId, and moves that row between the database and memory. A new object
 * gets its defaults from initNewObject. hydrate(Cursor) reads every column of the cursor's current
 * row through the matching setters, then clears the dirty flag those setters raised.
 * getContentValues turns the fields back into column values for writing. Static helpers count and
 * delete rows through the helper's database, and JSON conversion is not offered: the JSON hydrate
 * throws and getJSONObject returns null.
 */
package com.jalmetor.mask.database.objects.base;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

import com.jalmetor.mask.database.PersistentObject;
import com.jalmetor.mask.database.objects.ChatParticipant;

import org.json.JSONObject;

/**
 * Abstract, so objects are created through subclasses, which inherit the column constants, fields,
 * accessors and persistence overrides defined here.
 */
public abstract class BaseChatParticipant extends PersistentObject {

	/**
	 * Counts rows whose _id is not null; getCount appends an optional WHERE clause to this text.
	 */
	private static final String COUNT_STATEMENT = "SELECT COUNT(_id) FROM chat_participant";
	/**
	 * Default for every string field of a new object, so those getters return a non-null value
	 * until a setter or hydrate replaces it.
	 */
	private static final String EMPTY_STRING = "";

	/**
	 * Has one %s, filled with the column name whose read failed when hydrate runs in strict mode.
	 */
	private  static final String ERROR_MSG_HYDRATE = "Error fetching column '%s' from table 'chat_participant'";
	private  static final String ERROR_MSG_CLOSED_CURSOR = "Tried to hydrate ChatParticipant from closed cursor.";
	
	public static final String TABLE_NAME = "chat_participant";
	
	public static final String F_ID = "_id";
	public static final String F_GLOBAL_ID = "global_id";
	public static final String F_ANONYMOUS_ID = "anonymous_id";
	public static final String F_EMAIL = "email";
	public static final String F_PHONE_NUMBER = "phone_number";
	public static final String F_USER_FRIENDLY_NAME = "user_friendly_name";
	public static final String F_NAME = "name";
	public static final String F_ENTITY_TYPE = "entity_type";
	public static final String F_EXPERTISE_ID = "expertise_id";
	public static final String F_EXPERTISE_NAME = "expertise_name";
	public static final String F_IMAGE_URL = "image_url";
	public static final String F_GENDER = "gender";
	public static final String F_PLACE_ID = "place_id";
	public static final String F_PLACE_TYPE = "place_type";
	public static final String F_PERSONAL_RELATIONSHIP_EXISTS = "personal_relationship_exists";
	public static final String F_MY_FLAG = "my_flag";
	public static final String F_THEIR_FLAG = "their_flag";
	public static final String F_CHECKED_IN = "checked_in";
	public static final String F_RANK = "rank";
	public static final String F_LAST_UPDATED = "last_updated";
	public static final String F_ACTIVE = "active";
	public static final String F_ACTIVE_LAST_UPDATED = "active_last_updated";
	
	/**
	 * Lists 22 names: _id plus the 21 data columns. The order differs from the constant
	 * declarations above, but hydrate looks each column up by name, so nothing here depends on the
	 * order.
	 */
	public static final String[] ALL_COLUMN_NAMES = new String[] {
			F_ID,
			F_GLOBAL_ID,
			F_ANONYMOUS_ID,
			F_EMAIL,
			F_PHONE_NUMBER,
			F_NAME,
			F_USER_FRIENDLY_NAME,
			F_ENTITY_TYPE,
			F_IMAGE_URL,
			F_GENDER,
			F_EXPERTISE_ID,
			F_EXPERTISE_NAME,
			F_PLACE_ID,
			F_PLACE_TYPE,
			F_PERSONAL_RELATIONSHIP_EXISTS,
			F_MY_FLAG,
			F_THEIR_FLAG,
			F_CHECKED_IN,
			F_RANK,
			F_LAST_UPDATED,
			F_ACTIVE,
			F_ACTIVE_LAST_UPDATED
	};
	
	/**
	 * One field per data column; every setter below also marks the object dirty.
	 */
	private long mGlobalId;
	private String mAnonymousId;
	private String mEmail;
	private String mPhoneNumber;
	private String mName;
	private String mUserFriendlyName;
	private long mEntityType;
	private String mImageUrl;
	private long mExpertiseId;
	private String mExpertiseName;
	private int mGender;
	private long mPlaceId;
	private String mPlaceType;
	private boolean mPersonalRelationshipExists;
	private int mMyFlag;
	private int mTheirFlag;
	private boolean mCheckedIn;
	private int mRank;
	/**
	 * Both timestamps are doubles; initNewObject stores System.currentTimeMillis() here, so a
	 * value such as 1700000000000 milliseconds becomes 1.7E12.
	 */
	private double mLastUpdated;
	private boolean mActive;
	private double mActiveLastUpdated;
	
	/**
	 * Passes the cursor and the lenient flag on to PersistentObject; the hydrate(Cursor, boolean)
	 * override below is how this class reads a row.
	 */
	public BaseChatParticipant(SQLiteOpenHelper helper, Cursor cursor,
			boolean lenient) {
		super(helper, cursor, lenient);
	}

	/**
	 * Builds an unsaved object; the field defaults come from initNewObject.
	 */
	public BaseChatParticipant(SQLiteOpenHelper helper) {
		super(helper);
	}
	
	@Override
	protected void initNewObject() {
		// Runs the base initialisation first, then sets this table's defaults.
		super.initNewObject();
		
		mGlobalId = 0;
		mAnonymousId = EMPTY_STRING;
		mEmail = EMPTY_STRING;
		mPhoneNumber = EMPTY_STRING;
		mName = EMPTY_STRING;
		mUserFriendlyName = EMPTY_STRING;
		mEntityType = 0;
		mImageUrl = EMPTY_STRING;
		mExpertiseId = 0;
		mExpertiseName = EMPTY_STRING;
		mGender = 0;
		mPlaceId = 0;
		mPlaceType = EMPTY_STRING;
		mPersonalRelationshipExists = false;
		mMyFlag = 0;
		mTheirFlag = 0;
		// The only defaults that are not zero, false or empty: checked_in starts true and rank
		// starts at ChatParticipant.RANK_HIGHEST.
		mCheckedIn = true;
		mRank = ChatParticipant.RANK_HIGHEST;
		mLastUpdated = System.currentTimeMillis();
		mActive = false;
		mActiveLastUpdated = 0;
	}
	
	@Override
	public String[] getAllColumnNames() {
		return ALL_COLUMN_NAMES;
	}
	
	@Override
	public void hydrate(Cursor cursor, boolean lenient) {
		// Checked before any column, so a closed cursor fails even in lenient mode.
		if(cursor.isClosed()) {
			throw new PersistentObjectHydrateException(ERROR_MSG_CLOSED_CURSOR);
		}
		
		// Every column is read in its own try block. getColumnIndexOrThrow throws
		// IllegalArgumentException when the column is missing from the projection. In strict mode
		// the error is printed and rethrown with the column name. In lenient mode the object is
		// marked incomplete and the field keeps its earlier value. For example, a lenient read of
		// a cursor holding only _id and name sets those two, leaves the other 20 as they were, and
		// ends incomplete.
		try {
			setId(cursor.getLong(cursor.getColumnIndexOrThrow(F_ID)));
		} catch(Exception e) {
			if(!lenient) {
				e.printStackTrace();
				throw new PersistentObjectHydrateException(String.format(ERROR_MSG_HYDRATE, F_ID), e);
			} else {
				setIsComplete(false);
			}
		}
		
		try {
			setGlobalId(cursor.getLong(cursor.getColumnIndexOrThrow(F_GLOBAL_ID)));
		} catch(Exception e) {
			if(!lenient) {
				e.printStackTrace();
				throw new PersistentObjectHydrateException(String.format(ERROR_MSG_HYDRATE, F_GLOBAL_ID), e);
			} else {
				setIsComplete(false);
			}
		}
		
		try {
			// Cursor.getString returns null for an SQL NULL, so string fields can become null
			// despite their empty defaults.
			setAnonymousId(cursor.getString(cursor.getColumnIndexOrThrow(F_ANONYMOUS_ID)));
		} catch(Exception e) {
			if(!lenient) {
				e.printStackTrace();
				throw new PersistentObjectHydrateException(String.format(ERROR_MSG_HYDRATE, F_ANONYMOUS_ID), e);
			} else {
				setIsComplete(false);
			}
		}
		
		try {
			setEmail(cursor.getString(cursor.getColumnIndexOrThrow(F_EMAIL)));
		} catch(Exception e) {
			if(!lenient) {
				e.printStackTrace();
				throw new PersistentObjectHydrateException(String.format(ERROR_MSG_HYDRATE, F_EMAIL), e);
			} else {
				setIsComplete(false);
			}
		}
		
		try {
			setPhoneNumber(cursor.getString(cursor.getColumnIndexOrThrow(F_PHONE_NUMBER)));
		} catch(Exception e) {
			if(!lenient) {
				e.printStackTrace();
				throw new PersistentObjectHydrateException(String.format(ERROR_MSG_HYDRATE, F_PHONE_NUMBER), e);
			} else {
				setIsComplete(false);
			}
		}
		
		try {
			setName(cursor.getString(cursor.getColumnIndexOrThrow(F_NAME)));
		} catch(Exception e) {
			if(!lenient) {
				e.printStackTrace();
				throw new PersistentObjectHydrateException(String.format(ERROR_MSG_HYDRATE, F_NAME), e);
			} else {
				setIsComplete(false);
			}
		}
		
		try {
			setUserFriendlyName(cursor.getString(cursor.getColumnIndexOrThrow(F_USER_FRIENDLY_NAME)));
		} catch(Exception e) {
			if(!lenient) {
				e.printStackTrace();
				throw new PersistentObjectHydrateException(String.format(ERROR_MSG_HYDRATE, F_USER_FRIENDLY_NAME), e);
			} else {
				setIsComplete(false);
			}
		}
		
		try {
			setEntityType(cursor.getLong(cursor.getColumnIndexOrThrow(F_ENTITY_TYPE)));
		} catch(Exception e) {
			if(!lenient) {
				e.printStackTrace();
				throw new PersistentObjectHydrateException(String.format(ERROR_MSG_HYDRATE, F_ENTITY_TYPE), e);
			} else {
				setIsComplete(false);
			}
		}
		
		try {
			setImageUrl(cursor.getString(cursor.getColumnIndexOrThrow(F_IMAGE_URL)));
		} catch(Exception e) {
			if(!lenient) {
				e.printStackTrace();
				throw new PersistentObjectHydrateException(String.format(ERROR_MSG_HYDRATE, F_IMAGE_URL), e);
			} else {
				setIsComplete(false);
			}
		}
		
		try {
			setExpertiseId(cursor.getLong(cursor.getColumnIndexOrThrow(F_EXPERTISE_ID)));
		} catch(Exception e) {
			if(!lenient) {
				e.printStackTrace();
				throw new PersistentObjectHydrateException(String.format(ERROR_MSG_HYDRATE, F_EXPERTISE_ID), e);
			} else {
				setIsComplete(false);
			}
		}
		
		try {
			setExpertiseName(cursor.getString(cursor.getColumnIndexOrThrow(F_EXPERTISE_NAME)));
		} catch(Exception e) {
			if(!lenient) {
				e.printStackTrace();
				throw new PersistentObjectHydrateException(String.format(ERROR_MSG_HYDRATE, F_EXPERTISE_NAME), e);
			} else {
				setIsComplete(false);
			}
		}
		
		try {
			setGender(cursor.getInt(cursor.getColumnIndexOrThrow(F_GENDER)));
		} catch(Exception e) {
			if(!lenient) {
				e.printStackTrace();
				throw new PersistentObjectHydrateException(String.format(ERROR_MSG_HYDRATE, F_GENDER), e);
			} else {
				setIsComplete(false);
			}
		}
		
		try {
			setPlaceId(cursor.getLong(cursor.getColumnIndexOrThrow(F_PLACE_ID)));
		} catch(Exception e) {
			if(!lenient) {
				e.printStackTrace();
				throw new PersistentObjectHydrateException(String.format(ERROR_MSG_HYDRATE, F_PLACE_ID), e);
			} else {
				setIsComplete(false);
			}
		}
		
		try {
			setPlaceType(cursor.getString(cursor.getColumnIndexOrThrow(F_PLACE_TYPE)));
		} catch(Exception e) {
			if(!lenient) {
				e.printStackTrace();
				throw new PersistentObjectHydrateException(String.format(ERROR_MSG_HYDRATE, F_PLACE_TYPE), e);
			} else {
				setIsComplete(false);
			}
		}
		
		try {
			// The boolean columns are stored as integers; only exactly 1 reads as true, so 0 or 2
			// both give false.
			setPersonalRelationshipExists(cursor.getInt(cursor.getColumnIndexOrThrow(F_PERSONAL_RELATIONSHIP_EXISTS)) == 1);
		} catch(Exception e) {
			if(!lenient) {
				e.printStackTrace();
				throw new PersistentObjectHydrateException(String.format(ERROR_MSG_HYDRATE, F_PERSONAL_RELATIONSHIP_EXISTS), e);
			} else {
				setIsComplete(false);
			}
		}
		
		try {
			setMyFlag(cursor.getInt(cursor.getColumnIndexOrThrow(F_MY_FLAG)));
		} catch(Exception e) {
			if(!lenient) {
				e.printStackTrace();
				throw new PersistentObjectHydrateException(String.format(ERROR_MSG_HYDRATE, F_MY_FLAG), e);
			} else {
				setIsComplete(false);
			}
		}
		
		try {
			setTheirFlag(cursor.getInt(cursor.getColumnIndexOrThrow(F_THEIR_FLAG)));
		} catch(Exception e) {
			if(!lenient) {
				e.printStackTrace();
				throw new PersistentObjectHydrateException(String.format(ERROR_MSG_HYDRATE, F_THEIR_FLAG), e);
			} else {
				setIsComplete(false);
			}
		}
		
		try {
			setCheckedIn(cursor.getInt(cursor.getColumnIndexOrThrow(F_CHECKED_IN)) == 1);
		} catch(Exception e) {
			if(!lenient) {
				e.printStackTrace();
				throw new PersistentObjectHydrateException(String.format(ERROR_MSG_HYDRATE, F_CHECKED_IN), e);
			} else {
				setIsComplete(false);
			}
		}
		
		try {
			setRank(cursor.getInt(cursor.getColumnIndexOrThrow(F_RANK)));
		} catch(Exception e) {
			if(!lenient) {
				e.printStackTrace();
				throw new PersistentObjectHydrateException(String.format(ERROR_MSG_HYDRATE, F_RANK), e);
			} else {
				setIsComplete(false);
			}
		}
		
		try {
			// Read as a real with getDouble, matching the double field and the double that
			// getContentValues writes back.
			setLastUpdated(cursor.getDouble(cursor.getColumnIndexOrThrow(F_LAST_UPDATED)));
		} catch(Exception e) {
			if(!lenient) {
				e.printStackTrace();
				throw new PersistentObjectHydrateException(String.format(ERROR_MSG_HYDRATE, F_LAST_UPDATED), e);
			} else {
				setIsComplete(false);
			}
		}
		
		try {
			setActive(cursor.getInt(cursor.getColumnIndexOrThrow(F_ACTIVE)) == 1);
		} catch(Exception e) {
			if(!lenient) {
				e.printStackTrace();
				throw new PersistentObjectHydrateException(String.format(ERROR_MSG_HYDRATE, F_ACTIVE), e);
			} else {
				setIsComplete(false);
			}
		}
		
		try {
			setActiveLastUpdated(cursor.getDouble(cursor.getColumnIndexOrThrow(F_ACTIVE_LAST_UPDATED)));
		} catch(Exception e) {
			if(!lenient) {
				e.printStackTrace();
				throw new PersistentObjectHydrateException(String.format(ERROR_MSG_HYDRATE, F_ACTIVE_LAST_UPDATED), e);
			} else {
				setIsComplete(false);
			}
		}
		
		// Every setter above raised the dirty flag, so it is cleared last to mark the object as
		// matching the row it came from. This also happens after lenient reads that skipped
		// columns.
		setIsDirty(false);
	}

	@Override
	public void hydrate(JSONObject json, boolean lenient) {
		// JSON input is rejected in both strict and lenient modes.
		throw new UnsupportedOperationException("Hydrating a persistent object through json is not supported");
	}

	@Override
	public JSONObject getJSONObject() {
		// Always returns null, so callers must not expect a JSON form of this object.
		return null;
	}	

	@Override
	public ContentValues getContentValues() {
		// Puts the 21 data columns but not _id. Boolean fields go in as Boolean values, which
		// SQLite binds as 1 or 0, matching the == 1 test in hydrate.
		ContentValues values = new ContentValues(14);
		
		values.put(F_GLOBAL_ID, mGlobalId);
		values.put(F_ANONYMOUS_ID, mAnonymousId);
		values.put(F_EMAIL, mEmail);
		values.put(F_PHONE_NUMBER, mPhoneNumber);
		values.put(F_NAME, mName);
		values.put(F_USER_FRIENDLY_NAME, mUserFriendlyName);
		values.put(F_ENTITY_TYPE, mEntityType);
		values.put(F_EXPERTISE_ID, mExpertiseId);
		values.put(F_EXPERTISE_NAME, mExpertiseName);
		values.put(F_IMAGE_URL, mImageUrl);
		values.put(F_GENDER, mGender);
		values.put(F_PLACE_ID, mPlaceId);
		values.put(F_PLACE_TYPE, mPlaceType);
		values.put(F_PERSONAL_RELATIONSHIP_EXISTS, mPersonalRelationshipExists);
		values.put(F_MY_FLAG, mMyFlag);
		values.put(F_THEIR_FLAG, mTheirFlag);
		values.put(F_CHECKED_IN, mCheckedIn);
		values.put(F_RANK, mRank);
		values.put(F_LAST_UPDATED, mLastUpdated);
		values.put(F_ACTIVE, mActive);
		values.put(F_ACTIVE_LAST_UPDATED, mActiveLastUpdated);

		
		return values;
	}
	
	/**
	 * A null clause means no filter, so this counts every row.
	 */
	public static long getCount(SQLiteOpenHelper helper) {
		return getCount(helper, null);
	}
	
	/**
	 * The where text is appended verbatim after " WHERE " with no bound arguments, so it must be a
	 * complete SQL condition. For example, "rank = 1" yields SELECT COUNT(_id) FROM
	 * chat_participant WHERE rank = 1.
	 */
	public static long getCount(SQLiteOpenHelper helper, String where) {
		SQLiteStatement stmt;
		if(where == null) {
			stmt = helper.getReadableDatabase().compileStatement(COUNT_STATEMENT);
		} else {
			stmt = helper.getReadableDatabase().compileStatement(COUNT_STATEMENT + " WHERE " + where);
		}
		
		// simpleQueryForLong returns the first column of the single result row, which here is the
		// count.
		long count = stmt.simpleQueryForLong();
		stmt.close();
		
		return count;
	}
	
	/**
	 * True only when getCount with no filter returns 0.
	 */
	public static boolean isTableEmpty(SQLiteOpenHelper helper) {
		return getCount(helper) == 0;
	}
	
	/**
	 * Returns the number of deleted rows. With inverse false the clause is "_id = 5" for id 5 and
	 * removes that row. With inverse true it becomes "_id <> 5" and removes every other row.
	 */
	public static int deleteById(SQLiteOpenHelper helper, long id, boolean inverse) {
		return helper.getWritableDatabase().delete(TABLE_NAME, F_ID + (inverse ? " <> " : " = ") + id, null);
	}
	
	public long getGlobalId() {
		return mGlobalId;
	}

	/**
	 * Each setter marks the object dirty even when the new value equals the old one.
	 */
	public void setGlobalId(long globalId) {
		this.mGlobalId = globalId;
		setIsDirty(true);
	}

	public String getAnonymousId() {
		return mAnonymousId;
	}

	/**
	 * Accepts null; getContentValues then writes null for this column.
	 */
	public void setAnonymousId(String anonymousId) {
		this.mAnonymousId = anonymousId;
		setIsDirty(true);
	}

	public String getEmail() {
		return mEmail;
	}

	public void setEmail(String email) {
		this.mEmail = email;
		setIsDirty(true);
	}

	public String getPhoneNumber() {
		return mPhoneNumber;
	}

	public void setPhoneNumber(String phoneNumber) {
		this.mPhoneNumber = phoneNumber;
		setIsDirty(true);
	}

	public String getUserFriendlyName() {
		return mUserFriendlyName;
	}

	public void setUserFriendlyName(String userFriendlyName) {
		this.mUserFriendlyName = userFriendlyName;
		setIsDirty(true);
	}

	public String getName() {
		return mName;
	}

	public void setName(String name) {
		this.mName = name;
		setIsDirty(true);
	}

	public long getEntityType() {
		return mEntityType;
	}

	public void setEntityType(long entityType) {
		this.mEntityType = entityType;
		setIsDirty(true);
	}

	public long getExpertiseId() {
		return mExpertiseId;
	}

	public void setExpertiseId(long expertiseId) {
		this.mExpertiseId = expertiseId;
		setIsDirty(true);
	}
	
	public String getExpertiseName() {
		return mExpertiseName;
	}

	public void setExpertiseName(String expertiseName) {
		this.mExpertiseName = expertiseName;
		setIsDirty(true);
	}

	public String getImageUrl() {
		return mImageUrl;
	}

	public void setImageUrl(String imageUrl) {
		this.mImageUrl = imageUrl;
		setIsDirty(true);
	}

	public int getGender() {
		return mGender;
	}

	public void setGender(int gender) {
		this.mGender = gender;
		setIsDirty(true);
	}

	public long getPlaceId() {
		return mPlaceId;
	}

	public void setPlaceId(long placeId) {
		this.mPlaceId = placeId;
		setIsDirty(true);
	}

	public String getPlaceType() {
		return mPlaceType;
	}

	public void setPlaceType(String placeType) {
		this.mPlaceType = placeType;
		setIsDirty(true);
	}

	/**
	 * Returns the personal_relationship_exists value, which a cursor read sets true only when that
	 * column holds exactly 1.
	 */
	public boolean doesPersonalRelationshipExist() {
		return mPersonalRelationshipExists;
	}

	public void setPersonalRelationshipExists(boolean personalRelationshipExists) {
		this.mPersonalRelationshipExists = personalRelationshipExists;
		setIsDirty(true);
	}

	public int getMyFlag() {
		return mMyFlag;
	}

	public void setMyFlag(int myFlag) {
		this.mMyFlag = myFlag;
		setIsDirty(true);
	}

	public int getTheirFlag() {
		return mTheirFlag;
	}

	public void setTheirFlag(int theirFlag) {
		this.mTheirFlag = theirFlag;
		setIsDirty(true);
	}

	public boolean isCheckedIn() {
		return mCheckedIn;
	}

	/**
	 * Overrides the true default from initNewObject.
	 */
	public void setCheckedIn(boolean checkedIn) {
		this.mCheckedIn = checkedIn;
		setIsDirty(true);
	}

	public int getRank() {
		return mRank;
	}

	/**
	 * A new object starts at ChatParticipant.RANK_HIGHEST until this or hydrate changes it.
	 */
	public void setRank(int rank) {
		this.mRank = rank;
		setIsDirty(true);
	}

	public double getLastUpdated() {
		return mLastUpdated;
	}

	/**
	 * Takes a double; hydrate and getContentValues both keep the full double with no rounding to
	 * long.
	 */
	public void setLastUpdated(double lastUpdated) {
		this.mLastUpdated = lastUpdated;
		setIsDirty(true);
	}

	public boolean isActive() {
		return mActive;
	}

	/**
	 * Stored as a Boolean by getContentValues, so the column holds 1 or 0.
	 */
	public void setActive(boolean active) {
		this.mActive = active;
		setIsDirty(true);
	}

	public double getActiveLastUpdated() {
		return mActiveLastUpdated;
	}

	/**
	 * A new object starts at 0 here, unlike last_updated, which starts at the creation time.
	 */
	public void setActiveLastUpdated(double activeLastUpdated) {
		this.mActiveLastUpdated = activeLastUpdated;
		setIsDirty(true);
	}

	@Override
	public String getIdColumnName() {
		return F_ID;
	}
	
	@Override
	public String getTableName() {
		return TABLE_NAME;
	}
}
