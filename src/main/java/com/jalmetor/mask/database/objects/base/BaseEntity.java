/*
 * Maps one row of the entity table to an object and back. hydrate copies a Cursor row into the
 * members through the setters, getContentValues turns the members into column values for writing,
 * and initNewObject gives a fresh object its defaults. Every setter marks the object dirty, so
 * hydrate clears that flag as its last step. A missing or unreadable column either aborts loading
 * or, when partial rows are allowed, only marks the object incomplete. Static helpers count,
 * delete and look up rows directly through an SQLiteOpenHelper, building their SQL by joining
 * strings, and JSON conversion is not supported.
 */
package com.jalmetor.mask.database.objects.base;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

import com.jalmetor.mask.database.PersistentObject;
import com.jalmetor.mask.database.objects.Entity;

import java.util.List;

import org.json.JSONObject;

/**
 * Persistent base for rows of the "entity" table.
 */

public abstract class BaseEntity extends PersistentObject {

	/**
	 * CONSTANTS
	 */
	private static final String ERROR_MSG_CLOSED_CURSOR = "Tried to hyrdate Entity from closed cursor.";
	/**
	 * Filled with the failing column name by String.format, e.g. F_EMAIL gives "Error fetching
	 * column 'email' from table 'entity'".
	 */
	private static final String ERROR_MSG_HYDRATE = "Error fetching column '%s' from table 'entity'";

	/**
	 * Default for every String member, so a new object starts with empty strings rather than
	 * nulls.
	 */
	private static final String EMPTY_STRING = "";

	/* Field Constants used for insert and retrieving records */
	public static final String F_ID = "_id";
    public static final String F_GLOBAL_ID = "global_id";
	public static final String F_PHONE_NUMBER = "phone_number";
	public static final String F_FIRST_NAME = "first_name";
	public static final String F_LAST_NAME = "last_name";
	public static final String F_EMAIL = "email";
	public static final String F_ENTITY_TYPE = "entity_type";
	public static final String F_EXPERTISE_ID = "expertise_id";
	public static final String F_EXPERTISE_NAME = "expertise_name";
	public static final String F_GENDER = "gender";
	public static final String F_CITY_AUTOMATIC_CHECKIN = "automatic_city_checkin";
	public static final String F_PLACE_AUTOMATIC_CHECKIN = "automatic_checkin";
	public static final String F_PLACE_PRIORITY_CHECKIN = "place_priority_checkin";
	public static final String F_LATITUDE = "lat";
	public static final String F_LONGITUDE = "lon";
	public static final String F_IMAGE_URL = "image_url";
	public static final String F_ACCOUNT_STATUS = "account_status";

	/**
	 * Counts rows with a non-null _id; getCount may append a WHERE clause to this text.
	 */
	private static final String COUNT_STATEMENT = "SELECT COUNT(_id) FROM entity";

	/**
	 * Used as the projection in findOneByGlobalId and returned by getAllColumnNames; hydrate looks
	 * columns up by name, so the order here does not matter for reading.
	 */
	public static final String[] ALL_COLUMN_NAMES = {
		F_ID,
        F_GLOBAL_ID,
		F_PHONE_NUMBER,
		F_FIRST_NAME,
		F_LAST_NAME,
		F_EMAIL,
		F_ENTITY_TYPE,
		F_EXPERTISE_ID,
		F_EXPERTISE_NAME,
		F_GENDER,
		F_CITY_AUTOMATIC_CHECKIN,
		F_PLACE_AUTOMATIC_CHECKIN,
		F_PLACE_PRIORITY_CHECKIN,
		F_LATITUDE,
		F_LONGITUDE,
		F_IMAGE_URL,
		F_ACCOUNT_STATUS
	};

	/* Entity member variables */
    private long mGlobalId;
	private String mPhoneNumber;
	private String mFirstName;
	private String mLastName;
	private String mEmail;
	private long mEntityType;
	private long mExpertiseId;
	private String mExpertiseName;
	private int mGender;
	private boolean mCityAutomaticCheckin;
	private boolean mPlaceAutomaticCheckin;
	private boolean mPlacePriorityCheckIn;
	private boolean mLogLocation;
	private double mLatitude;
	private double mLongitude;
	private String mImageUrl;
	private int mAccountStatus;

	public BaseEntity(SQLiteOpenHelper openHelper){
		super(openHelper);
	}

	/**
	 * Hands the cursor and the partial flag to PersistentObject, which decides when hydrate runs.
	 */
	public BaseEntity(SQLiteOpenHelper openHelper, Cursor c, boolean allowPartial){
		super(openHelper,c,allowPartial);
	}

	@Override
	protected void initNewObject() {
		// Init default values

		super.initNewObject();

        // Defaults: strings empty, numeric codes and coordinates zero, all flags false.
        mGlobalId = 0;
		mPhoneNumber = EMPTY_STRING;
		mFirstName = EMPTY_STRING;
		mLastName = EMPTY_STRING;
		mEmail = EMPTY_STRING;
		mEntityType = 0;
		mExpertiseId = 0;
		mExpertiseName = EMPTY_STRING;
		mGender = 0;
		mCityAutomaticCheckin = false;
		mPlaceAutomaticCheckin = false;
		mPlacePriorityCheckIn = false;
		mLogLocation = false;
		mLatitude = 0;
		mLongitude = 0;
		mImageUrl = EMPTY_STRING;
		mAccountStatus = 0;
	}

	@Override
	public String[] getAllColumnNames() {
		// Returns the shared static array itself, so a caller that changes an element changes it
		// for every instance.
		return ALL_COLUMN_NAMES;
	}

	/* Abstract methods implemented */
	public String getTableName(){
		// The same table name is written as a literal in the static helpers below, so a rename
		// must change all of them.
		return "entity";
	}

	public String getIdColumnName(){
		return "_id";
	}

	/* DB reading methods */
	public void hydrate(Cursor c, boolean allowPartial) {
		// Checked before any read, so a closed cursor always fails, even when partial rows are
		// allowed.
		if(c.isClosed()){
			throw new PersistentObjectHydrateException(ERROR_MSG_CLOSED_CURSOR);
		}

		/* Hydrate the members */
		try {
			// Each member follows the same pattern: getColumnIndexOrThrow throws when the column
			// is absent from the cursor, and the catch either aborts or tolerates the gap.
			setId(c.getLong(c.getColumnIndexOrThrow(F_ID)));
		} catch (Exception e){
			if(!allowPartial){
				e.printStackTrace();
				// Without allowPartial the first missing column stops hydration, leaving the
				// members before it already set.
				throw new PersistentObjectHydrateException(String.format(ERROR_MSG_HYDRATE,F_ID),e);
			}

			// With allowPartial the member keeps whatever value it held and only the completeness
			// flag records the gap.
			setIsComplete(false);
		}

        try {
            setGlobalId(c.getLong(c.getColumnIndexOrThrow(F_GLOBAL_ID)));
        } catch (Exception e){
            if(!allowPartial){
                e.printStackTrace();
                throw new PersistentObjectHydrateException(String.format(ERROR_MSG_HYDRATE, F_GLOBAL_ID),e);
            }

            setIsComplete(false);
        }

		try {
			setPhoneNumber(c.getString(c.getColumnIndexOrThrow(F_PHONE_NUMBER)));
		} catch (Exception e){
			if(!allowPartial){
				e.printStackTrace();
				throw new PersistentObjectHydrateException(String.format(ERROR_MSG_HYDRATE,F_PHONE_NUMBER),e);
			}

			setIsComplete(false);
		}

		try {
			setFirstName(c.getString(c.getColumnIndexOrThrow(F_FIRST_NAME)));
		} catch (Exception e){
			if(!allowPartial){
				e.printStackTrace();
				throw new PersistentObjectHydrateException(String.format(ERROR_MSG_HYDRATE,F_FIRST_NAME),e);
			}

			setIsComplete(false);
		}

		try {
			setLastName(c.getString(c.getColumnIndexOrThrow(F_LAST_NAME)));
		} catch (Exception e){
			if(!allowPartial){
				e.printStackTrace();
				throw new PersistentObjectHydrateException(String.format(ERROR_MSG_HYDRATE,F_LAST_NAME),e);
			}

			setIsComplete(false);
		}

		try {
			setEmail(c.getString(c.getColumnIndexOrThrow(F_EMAIL)));
		} catch (Exception e){
			if(!allowPartial){
				e.printStackTrace();
				throw new PersistentObjectHydrateException(String.format(ERROR_MSG_HYDRATE,F_EMAIL),e);
			}

			setIsComplete(false);
		}

		try {
			setEntityType(c.getLong(c.getColumnIndexOrThrow(F_ENTITY_TYPE)));
		} catch (Exception e){
			if(!allowPartial){
				e.printStackTrace();
				throw new PersistentObjectHydrateException(String.format(ERROR_MSG_HYDRATE,F_ENTITY_TYPE),e);
			}

			setIsComplete(false);
		}

		try {
			setExpertiseId(c.getLong(c.getColumnIndexOrThrow(F_EXPERTISE_ID)));
		} catch (Exception e){
			if(!allowPartial){
				e.printStackTrace();
				throw new PersistentObjectHydrateException(String.format(ERROR_MSG_HYDRATE,F_EXPERTISE_ID),e);
			}

			setIsComplete(false);
		}

		try {
			setExpertiseName(c.getString(c.getColumnIndexOrThrow(F_EXPERTISE_NAME)));
		} catch (Exception e){
			if(!allowPartial){
				e.printStackTrace();
				throw new PersistentObjectHydrateException(String.format(ERROR_MSG_HYDRATE,F_EXPERTISE_NAME),e);
			}

			setIsComplete(false);
		}

		try {
			setGender(c.getInt(c.getColumnIndexOrThrow(F_GENDER)));
		} catch (Exception e){
			if(!allowPartial){
				e.printStackTrace();
				throw new PersistentObjectHydrateException(String.format(ERROR_MSG_HYDRATE,F_GENDER),e);
			}

			setIsComplete(false);
		}

		try {
			// The stored integer must be exactly 1 to read as true; 0, 2 or any other value reads
			// as false.
			setCityAutomaticCheckin(c.getInt(c.getColumnIndexOrThrow(F_CITY_AUTOMATIC_CHECKIN)) == 1);
		} catch (Exception e){
			if(!allowPartial){
				e.printStackTrace();
				throw new PersistentObjectHydrateException(String.format(ERROR_MSG_HYDRATE,F_CITY_AUTOMATIC_CHECKIN),e);
			}

			setIsComplete(false);
		}

		try {
			setPlaceAutomaticCheckin(c.getInt(c.getColumnIndexOrThrow(F_PLACE_AUTOMATIC_CHECKIN)) == 1);
		} catch (Exception e){
			if(!allowPartial){
				e.printStackTrace();
				throw new PersistentObjectHydrateException(String.format(ERROR_MSG_HYDRATE,F_PLACE_AUTOMATIC_CHECKIN),e);
			}

			setIsComplete(false);
		}

		try {
			setPlacePriorityCheckin(c.getInt(c.getColumnIndexOrThrow(F_PLACE_PRIORITY_CHECKIN)) == 1);
		} catch (Exception e){
			if(!allowPartial){
				e.printStackTrace();
				throw new PersistentObjectHydrateException(String.format(ERROR_MSG_HYDRATE,F_PLACE_PRIORITY_CHECKIN),e);
			}

			setIsComplete(false);
		}

		try {
			setLatitude(c.getDouble(c.getColumnIndexOrThrow(F_LATITUDE)));
		} catch (Exception e){
			if(!allowPartial){
				e.printStackTrace();
				throw new PersistentObjectHydrateException(String.format(ERROR_MSG_HYDRATE,F_LATITUDE),e);
			}

			setIsComplete(false);
		}

		try {
			setLongitude(c.getDouble(c.getColumnIndexOrThrow(F_LONGITUDE)));
		} catch (Exception e){
			if(!allowPartial){
				e.printStackTrace();
				throw new PersistentObjectHydrateException(String.format(ERROR_MSG_HYDRATE,F_LONGITUDE),e);
			}

			setIsComplete(false);
		}

		try {
			setImageUrl(c.getString(c.getColumnIndexOrThrow(F_IMAGE_URL)));
		} catch (Exception e){
			if(!allowPartial){
				e.printStackTrace();
				throw new PersistentObjectHydrateException(String.format(ERROR_MSG_HYDRATE,F_IMAGE_URL),e);
			}

			setIsComplete(false);
		}

		try {
			setAccountStatus(c.getInt(c.getColumnIndexOrThrow(F_ACCOUNT_STATUS)));
		} catch (Exception e){
			if(!allowPartial){
				e.printStackTrace();
				throw new PersistentObjectHydrateException(String.format(ERROR_MSG_HYDRATE,F_ACCOUNT_STATUS),e);
			}

			setIsComplete(false);
		}

		// Must stay last: the setters called above each mark the object dirty, and without this a
		// freshly loaded row would look modified.
		setIsDirty(false);
	}

	@Override
	public void hydrate(JSONObject jobj, boolean allowPartial) {
		// Any caller that tries to load this type from JSON gets this exception.
		throw new UnsupportedOperationException("Hydrating a persistent object through json is not supported");
	}

	/**
	 * Returns null, so callers must check before using the result.
	 */
	@Override
	public JSONObject getJSONObject() {
		// No JSON representation for this object
		return null;
	}

	@Override
	public ContentValues getContentValues() {
		ContentValues cValues = new ContentValues(14);

        // The id column is left out, so these values never set _id.
        cValues.put(F_GLOBAL_ID, mGlobalId);
		cValues.put(F_PHONE_NUMBER, mPhoneNumber);
		cValues.put(F_FIRST_NAME, mFirstName);
		cValues.put(F_LAST_NAME, mLastName);
		cValues.put(F_EMAIL, mEmail);
		cValues.put(F_ENTITY_TYPE, mEntityType);
		cValues.put(F_EXPERTISE_ID, mExpertiseId);
		cValues.put(F_EXPERTISE_NAME, mExpertiseName);
		cValues.put(F_GENDER, mGender);
		// The three flags go in as Booleans, which hydrate reads back as integers compared with 1.
		cValues.put(F_CITY_AUTOMATIC_CHECKIN, mCityAutomaticCheckin);
		cValues.put(F_PLACE_AUTOMATIC_CHECKIN, mPlaceAutomaticCheckin);
		cValues.put(F_PLACE_PRIORITY_CHECKIN, mPlacePriorityCheckIn);
		cValues.put(F_LATITUDE, mLatitude);
		cValues.put(F_LONGITUDE, mLongitude);
		cValues.put(F_IMAGE_URL, mImageUrl);
		cValues.put(F_ACCOUNT_STATUS, mAccountStatus);

		return cValues;
	}

	/* helper methods to get the count of items in the database
	 * and easily check check if the table is empty */

	public static long getCount(SQLiteOpenHelper openHelper){
		// Counts every row, with no filter.
		return getCount(openHelper,null);
	}

	public static long getCount(SQLiteOpenHelper openHelper, String where){
		SQLiteStatement statement;
		// The where text is appended raw after " WHERE ", e.g. "entity_type = 2" gives "SELECT
		// COUNT(_id) FROM entity WHERE entity_type = 2".
		if(where == null){
			statement = openHelper.getReadableDatabase().compileStatement(COUNT_STATEMENT);
		} else {
			statement = openHelper.getReadableDatabase().compileStatement(COUNT_STATEMENT + " WHERE " + where);
		}

		// The statement yields a single number; the statement is closed once it has been read.
		long total = statement.simpleQueryForLong();
		statement.close();
		return total;
	}

	public static boolean isTableEmpty(SQLiteOpenHelper openHelper){
		// True only when no row has a non-null _id.
		return (getCount(openHelper,null) == 0);
	}

	/* Delete helpers based on ID */

	public static int deleteById(SQLiteOpenHelper openHelper, long id, boolean not){
		// With not=false, id 5 deletes "_id = 5"; with not=true it deletes every row whose _id is
		// not 5. Returns the number of rows deleted.
		return openHelper.getWritableDatabase().delete("entity",
				(F_ID + (not?" <> ":" = ") + id),null);
	}

	public static int deleteByIds(SQLiteOpenHelper openHelper, List<Long> arIds, boolean not){
		String ids = EMPTY_STRING;

		// A separator is added before each id except the first, which is detected by ids still
		// being empty, so [3, 7] gives "3, 7".
		for(int i=0; i<arIds.size(); i++){
			if(!ids.equals(EMPTY_STRING)){
				ids += ", ";
			}
			ids += String.valueOf(arIds.get(i));
		}

		// Builds "_id IN (3, 7)" or, with not=true, "_id NOT IN (3, 7)"; an empty list leaves the
		// parentheses empty.
		return openHelper.getWritableDatabase().delete("entity",
				(F_ID + (not?" NOT":EMPTY_STRING) + " IN (" + ids + ")"),null);
	}

	public static int deleteWhere(SQLiteOpenHelper openHelper, String where){
		return deleteWhere(openHelper,where,null);
	}

	public static int deleteWhere(SQLiteOpenHelper openHelper, String where, String[] whereArgs){
		// Passes where and whereArgs straight to SQLiteDatabase.delete, where a null where deletes
		// every row; returns the deleted row count.
		return openHelper.getWritableDatabase().delete("entity", where, whereArgs);
	}

    /* Search by global ID */

    /**
     * getGlobalId
     * <p/>
     * Returns the global id.
     *
     * @return long
     */
    public long getGlobalId() {
        return mGlobalId;
    }

    /**
     * setGlobalId
     * <p/>
     * Sets the global id and marks the object dirty.
     *
     * @param mGlobalId
     */
    public void setGlobalId(long mGlobalId) {
        // The parameter shares the field's name, so the assignment needs this.
        this.mGlobalId = mGlobalId;
        setIsDirty(true);
    }

    public static Entity findOneByGlobalId(SQLiteOpenHelper openHelper, long globalId){
        SQLiteDatabase db = openHelper.getReadableDatabase();

        // The id is joined into the SQL as a number, e.g. 42 gives "global_id = 42".
        String where = F_GLOBAL_ID + " = " + globalId;

        Cursor c = db.query("entity", ALL_COLUMN_NAMES, where, null, null, null, null);
        // moveToFirst on an empty result leaves the cursor after the last row, which the next
        // check uses to return null.
        c.moveToFirst();

        if(c.isAfterLast()){
            c.close();
            return null;
        }

        // Built from the first matching row only, with partial rows not allowed, so a missing
        // column throws instead of returning an incomplete Entity; the cursor is closed only after
        // the Entity has been built from it.
        Entity entity = new Entity(openHelper,c,false);

        c.close();
        return entity;
    }

	/* getter and setters */

	public String getPhoneNumber() {
		return this.mPhoneNumber;
	}

	/**
	 * Like every setter below, stores the value as given, null included, and marks the object
	 * dirty even when the value is unchanged.
	 */
	public void setPhoneNumber(String phoneNumber) {
		this.mPhoneNumber = phoneNumber;
		setIsDirty(true);
	}

	public String getFirstName() {
		return this.mFirstName;
	}

	public void setFirstName(String firstName) {
		this.mFirstName = firstName;
		setIsDirty(true);
	}

	public String getLastName() {
		return this.mLastName;
	}

	public void setLastName(String lastName) {
		this.mLastName = lastName;
		setIsDirty(true);
	}

	public String getEmail() {
		return this.mEmail;
	}

	public void setEmail(String email) {
		this.mEmail = email;
		setIsDirty(true);
	}

	public long getEntityType() {
		return this.mEntityType;
	}

	public void setEntityType(long entityType) {
		this.mEntityType = entityType;
		setIsDirty(true);
	}

	public long getExpertiseId() {
		return this.mExpertiseId;
	}

	public void setExpertiseId(long expertiseId) {
		this.mExpertiseId = expertiseId;
		setIsDirty(true);
	}

	public String getExpertiseName() {
		return this.mExpertiseName;
	}

	public void setExpertiseName(String expertiseName) {
		this.mExpertiseName = expertiseName;
		setIsDirty(true);
	}

	public int getGender() {
		return this.mGender;
	}

	public void setGender(int gender) {
		this.mGender = gender;
		setIsDirty(true);
	}

	public boolean getCityAutomaticCheckin() {
		return this.mCityAutomaticCheckin;
	}

	/**
	 * Persisted as a Boolean column and read back as true only when the stored integer is 1.
	 */
	public void setCityAutomaticCheckin(boolean cityAutomaticCheckin) {
		this.mCityAutomaticCheckin = cityAutomaticCheckin;
		setIsDirty(true);
	}

	public boolean getPlaceAutomaticCheckin() {
		return this.mPlaceAutomaticCheckin;
	}

	public void setPlaceAutomaticCheckin(boolean placeAutomaticCheckin) {
		this.mPlaceAutomaticCheckin = placeAutomaticCheckin;
		setIsDirty(true);
	}

	public boolean getPlacePriorityCheckin() {
		return this.mPlacePriorityCheckIn;
	}

	public void setPlacePriorityCheckin(boolean placePriorityCheckIn) {
		this.mPlacePriorityCheckIn = placePriorityCheckIn;
		setIsDirty(true);
	}

	public double getLatitude() {
		return this.mLatitude;
	}

	/**
	 * No range check: any double is stored and written as given.
	 */
	public void setLatitude(double latitude) {
		this.mLatitude = latitude;
		setIsDirty(true);
	}

	public double getLongitude() {
		return this.mLongitude;
	}

	public void setLongitude(double longitude) {
		this.mLongitude = longitude;
		setIsDirty(true);
	}

	public String getImageUrl() {
		return this.mImageUrl;
	}

	public void setImageUrl(String imageUrl) {
		this.mImageUrl = imageUrl;
		setIsDirty(true);
	}

	public int getAccountStatus() {
		return this.mAccountStatus;
	}

	/**
	 * The code is stored and written unchanged; no value is rejected.
	 */
	public void setAccountStatus(int accountStatus) {
		this.mAccountStatus = accountStatus;
		setIsDirty(true);
	}
}
