package com.jalmetor.mask.database.objects.base;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

import com.jalmetor.mask.database.PersistentObject;
import com.jalmetor.mask.database.objects.GeneratedLocation;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Generated class for Persistent Object - Generated Location.
 * 
 * This is an internal class. Do not modify directly. Extend the parent class
 * instead.
 */
public abstract class BaseGeneratedLocation extends PersistentObject {

	private static final String EMPTY_STRING = "";
	private static final String ERROR_MSG_HYDRATE = "Error fetching column '%s' from table 'location_generated'";
	private static final String ERROR_MSG_CLOSED_CURSOR = "Tried to hyrdate GeneratedLocation from closed cursor.";
	private static final String COUNT_STATEMENT = "SELECT COUNT(_id) FROM location_generated";
	public static final String TABLE_NAME = "location_generated";
	public static final String F_ID = "_id";
	public static final String F_GLOBAL_ID = "global_id";
	public static final String F_NAME = "name";
	public static final String F_IMAGE_URL = "image_url";
	public static final String F_TYPE = "type";
	public static final String F_CREATOR_ID = "creator_id";
	public static final String F_LATITUDE = "lat";
	public static final String F_LONGITUDE = "lon";
	public static final String F_ADDRESS = "address";
	public static final String F_GEOFENCE_LATITUDE = "geofence_lat";
	public static final String F_GEOFENCE_LONGITUDE = "geofence_lon";
	public static final String F_GEOFENCE_RADIUS = "geofence_radius";
	public static final String F_PHONE = "phone";
	public static final String F_WEBSITE = "website";
	public static final String F_MARK_FOR_DELETION = "mark_for_deletion";

	/**
	 * Used as the projection by the find methods. hydrate looks columns up by name, so the order
	 * here does not affect reading.
	 */
	public static final String[] ALL_COLUMN_NAMES = new String[] {
			F_ID,
			F_GLOBAL_ID,
			F_NAME,
			F_IMAGE_URL,
			F_TYPE,
			F_CREATOR_ID,
			F_LATITUDE,
			F_LONGITUDE,
			F_ADDRESS,
			F_GEOFENCE_LATITUDE,
			F_GEOFENCE_LONGITUDE,
			F_GEOFENCE_RADIUS,
			F_PHONE,
			F_WEBSITE,
			F_MARK_FOR_DELETION,
	};

	private long mGlobalId;
	private String mName;
	private String mImageUrl;
	private int mType;
	private long mCreatorId;
	private double mLatitude;
	private double mLongitude;
	private String mAddress;
	private double mGeofenceLatitude;
	private double mGeofenceLongitude;
	private double mGeofenceRadius;
	private String mPhone;
	private String mWebsite;
	private boolean mMarkForDeletion;

	/**
	 * Defaults for an object that has no row yet. String fields start empty, not null.
	 */
	protected void initNewObject() {
		super.initNewObject();
		// default values for persistent fields
		mGlobalId = 0;
		mName = EMPTY_STRING;
		mImageUrl = EMPTY_STRING;
		mType = 0;
		mCreatorId = 0;
		mLatitude = 0d;
		mLongitude = 0d;
		mAddress = EMPTY_STRING;
		mGeofenceLatitude = 0d;
		mGeofenceLongitude = 0d;
		mGeofenceRadius = 0d;
		mPhone = EMPTY_STRING;
		mWebsite = EMPTY_STRING;
		mMarkForDeletion = false;
	}

	/**
	 * Constructor for the Generated Location persistent object. You should use
	 * {@link GeneratedLocation#findById(SQLiteOpenHelper, long)}
	 * instead, since that handles database access.
	 * 
	 * @param databaseHelper
	 *            The application's open helper.
	 * @param cursor
	 *            The data source.
	 * @param isPartial
	 *            The cursor only contains a subset of columns.
	 */
	public BaseGeneratedLocation(SQLiteOpenHelper databaseHelper, Cursor cursor, boolean isPartial) {
		super(databaseHelper, cursor, isPartial);
	}

	/**
	 * Abstract constructor for implementing database mappings to your
	 * class. You do not need to call this constructor from your code or use it
	 * in any way.
	 * 
	 * @param databaseHelper The database which this object belongs to.
	 */
	public BaseGeneratedLocation(SQLiteOpenHelper databaseHelper) {
		super(databaseHelper);
	}

	/**
	 * Each column is read in its own try block, so one missing column does not stop the others.
	 * With isPartial false, a missing or unreadable column throws and the object is left partly
	 * filled. With isPartial true, the field keeps its current value and the object is marked
	 * incomplete.
	 */
	@Override
	public void hydrate(Cursor cursor, boolean isPartial) {
		// This is checked before any field is touched, so a closed cursor changes nothing on the
		// object.
		if (cursor.isClosed())
			throw new PersistentObjectHydrateException(ERROR_MSG_CLOSED_CURSOR);
		try {
			this.setId(cursor.getLong(cursor.getColumnIndexOrThrow(F_ID)));
		}
		catch (Exception e) {
			if (!isPartial) {
				e.printStackTrace();
				throw new PersistentObjectHydrateException(String.format(ERROR_MSG_HYDRATE, F_ID), e);
			}
			// The field keeps whatever value it held before, and the object is flagged incomplete
			// instead of failing.
			this.setIsComplete(false);
		}
		try {
			this.setGlobalId(cursor.getLong(cursor.getColumnIndexOrThrow(F_GLOBAL_ID)));
		}
		catch (Exception e) {
			if (!isPartial) {
				e.printStackTrace();
				throw new PersistentObjectHydrateException(String.format(ERROR_MSG_HYDRATE, F_GLOBAL_ID), e);
			}
			this.setIsComplete(false);
		}
		try {
			this.setName(cursor.getString(cursor.getColumnIndexOrThrow(F_NAME)));
		}
		catch (Exception e) {
			if (!isPartial) {
				e.printStackTrace();
				throw new PersistentObjectHydrateException(String.format(ERROR_MSG_HYDRATE, F_NAME), e);
			}
			this.setIsComplete(false);
		}
		try {
			this.setImageUrl(cursor.getString(cursor.getColumnIndexOrThrow(F_IMAGE_URL)));
		}
		catch (Exception e) {
			if (!isPartial) {
				e.printStackTrace();
				throw new PersistentObjectHydrateException(String.format(ERROR_MSG_HYDRATE, F_IMAGE_URL), e);
			}
			this.setIsComplete(false);
		}
		try {
			this.setType(cursor.getInt(cursor.getColumnIndexOrThrow(F_TYPE)));
		}
		catch (Exception e) {
			if (!isPartial) {
				e.printStackTrace();
				throw new PersistentObjectHydrateException(String.format(ERROR_MSG_HYDRATE, F_TYPE), e);
			}
			this.setIsComplete(false);
		}
		try {
			this.setCreatorId(cursor.getLong(cursor.getColumnIndexOrThrow(F_CREATOR_ID)));
		}
		catch (Exception e) {
			if (!isPartial) {
				e.printStackTrace();
				throw new PersistentObjectHydrateException(String.format(ERROR_MSG_HYDRATE, F_CREATOR_ID), e);
			}
			this.setIsComplete(false);
		}
		try {
			this.setLatitude(cursor.getDouble(cursor.getColumnIndexOrThrow(F_LATITUDE)));
		}
		catch (Exception e) {
			if (!isPartial) {
				e.printStackTrace();
				throw new PersistentObjectHydrateException(String.format(ERROR_MSG_HYDRATE, F_LATITUDE), e);
			}
			this.setIsComplete(false);
		}
		try {
			this.setLongitude(cursor.getDouble(cursor.getColumnIndexOrThrow(F_LONGITUDE)));
		}
		catch (Exception e) {
			if (!isPartial) {
				e.printStackTrace();
				throw new PersistentObjectHydrateException(String.format(ERROR_MSG_HYDRATE, F_LONGITUDE), e);
			}
			this.setIsComplete(false);
		}
		try {
			this.setAddress(cursor.getString(cursor.getColumnIndexOrThrow(F_ADDRESS)));
		}
		catch (Exception e) {
			if (!isPartial) {
				e.printStackTrace();
				throw new PersistentObjectHydrateException(String.format(ERROR_MSG_HYDRATE, F_ADDRESS), e);
			}
			this.setIsComplete(false);
		}
		try {
			this.setGeofenceLatitude(cursor.getDouble(cursor.getColumnIndexOrThrow(F_GEOFENCE_LATITUDE)));
		}
		catch (Exception e) {
			if (!isPartial) {
				e.printStackTrace();
				throw new PersistentObjectHydrateException(String.format(ERROR_MSG_HYDRATE, F_GEOFENCE_LATITUDE), e);
			}
			this.setIsComplete(false);
		}
		try {
			this.setGeofenceLongitude(cursor.getDouble(cursor.getColumnIndexOrThrow(F_GEOFENCE_LONGITUDE)));
		}
		catch (Exception e) {
			if (!isPartial) {
				e.printStackTrace();
				throw new PersistentObjectHydrateException(String.format(ERROR_MSG_HYDRATE, F_GEOFENCE_LONGITUDE), e);
			}
			this.setIsComplete(false);
		}
		try {
			this.setGeofenceRadius(cursor.getDouble(cursor.getColumnIndexOrThrow(F_GEOFENCE_RADIUS)));
		}
		catch (Exception e) {
			if (!isPartial) {
				e.printStackTrace();
				throw new PersistentObjectHydrateException(String.format(ERROR_MSG_HYDRATE, F_GEOFENCE_RADIUS), e);
			}
			this.setIsComplete(false);
		}
		try {
			this.setPhone(cursor.getString(cursor.getColumnIndexOrThrow(F_PHONE)));
		}
		catch (Exception e) {
			if (!isPartial) {
				e.printStackTrace();
				throw new PersistentObjectHydrateException(String.format(ERROR_MSG_HYDRATE, F_PHONE), e);
			}
			this.setIsComplete(false);
		}
		try {
			this.setWebsite(cursor.getString(cursor.getColumnIndexOrThrow(F_WEBSITE)));
		}
		catch (Exception e) {
			if (!isPartial) {
				e.printStackTrace();
				throw new PersistentObjectHydrateException(String.format(ERROR_MSG_HYDRATE, F_WEBSITE), e);
			}
			this.setIsComplete(false);
		}
		try {
			// The flag is stored as an integer. Only exactly 1 reads as true; 0, or any other
			// number, reads as false.
			this.setMarkForDeletion(cursor.getInt(cursor.getColumnIndexOrThrow(F_MARK_FOR_DELETION)) == 1);
		}
		catch (Exception e) {
			if (!isPartial) {
				e.printStackTrace();
				throw new PersistentObjectHydrateException(String.format(ERROR_MSG_HYDRATE, F_MARK_FOR_DELETION), e);
			}
			this.setIsComplete(false);
		}
		// Every setter above marks the object dirty. This reset must stay last, so a freshly
		// loaded object does not count as changed.
		this.setIsDirty(false);
	}

	/**
	 * Always throws; building from JSON is not available for this type.
	 */
	public void hydrate(JSONObject jsonObject, boolean isPartial) {
		throw new UnsupportedOperationException("Hydrating a persistent object through json is not supported");
	}

	/**
	 * @see com.jalmetor.mask.database.PersistentObject#getJSONObject ()
	 */
	@Override
	public JSONObject getJSONObject() {
		// Not supported
		return null;
	}

	/**
	 * @see com.jalmetor.mask.database.PersistentObject#getContentValues ()
	 */
	@Override
	public ContentValues getContentValues() {
		// The capacity of 14 matches the puts below. _id is not written here. The key strings must
		// stay equal to the F_ constants, or writes and reads will use different columns.
		ContentValues contentValues = new ContentValues(14);
		contentValues.put("global_id", mGlobalId);
		contentValues.put("name", mName);
		contentValues.put("image_url", mImageUrl);
		contentValues.put("type", mType);
		contentValues.put("creator_id", mCreatorId);
		contentValues.put("lat", mLatitude);
		contentValues.put("lon", mLongitude);
		contentValues.put("address", mAddress);
		contentValues.put("geofence_lat", mGeofenceLatitude);
		contentValues.put("geofence_lon", mGeofenceLongitude);
		contentValues.put("geofence_radius", mGeofenceRadius);
		contentValues.put("phone", mPhone);
		contentValues.put("website", mWebsite);
		// A Boolean is bound as 1 or 0, which is what the == 1 check in hydrate expects.
		contentValues.put("mark_for_deletion", mMarkForDeletion);
		return contentValues;
	}

	/**
	 * @see com.jalmetor.mask.database.PersistentObject#getAllColumnNames ()
	 */
	@Override
	public String[] getAllColumnNames() {
		return ALL_COLUMN_NAMES;
	}

	/**
	 * @see com.jalmetor.mask.database.PersistentObject#getTableName ()
	 */
	@Override
	public String getTableName() {
		return TABLE_NAME;
	}

	/**
	 * @see com.jalmetor.mask.database.PersistentObject#getIdColumnName ()
	 */
	@Override
	public String getIdColumnName() {
		return F_ID;
	}

	/**
	 * @return The number of objects in this table in the database.
	 */
	public static long getCount(SQLiteOpenHelper databaseHelper, String whereStatement) {
		// whereStatement is appended unchanged after " WHERE "; null counts the whole table. For
		// example, "type = 2" gives SELECT COUNT(_id) FROM location_generated WHERE type = 2.
		SQLiteStatement statement;
		if (whereStatement == null)
			statement = databaseHelper.getReadableDatabase().compileStatement(
					COUNT_STATEMENT);
		else
			statement = databaseHelper.getReadableDatabase().compileStatement(
					COUNT_STATEMENT + " WHERE " + whereStatement);
		long count = statement.simpleQueryForLong();
		// The compiled statement is closed before returning, so each call compiles a fresh one.
		statement.close();
		return count;
	}

	/**
	 * @return The number of objects in this table in the database.
	 */
	public static long getCount(SQLiteOpenHelper databaseHelper) {
		// Counts all rows, the same as passing a null where clause.
		return getCount(databaseHelper, null);
	}

	/**
	 * @return true if there are no objects in the table
	 */
	public static boolean isTableEmpty(SQLiteOpenHelper databaseHelper) {
		// True only when the count is exactly 0.
		return getCount(databaseHelper, null) == 0;
	}

	/**
	 * With inclusive true, every row except the given id is deleted; with false, only that row is.
	 * Returns the number of rows removed.
	 */
	public static int deleteById(SQLiteOpenHelper databaseHelper, long id, boolean inclusive) {
		return databaseHelper.getWritableDatabase().delete(TABLE_NAME,
				F_ID + (inclusive ? " <> " : " = ") + id, null);
	}

	/**
	 * Builds a comma-separated id list. For example, [3, 7, 9] gives "_id IN (3, 7, 9)", or "_id
	 * NOT IN (3, 7, 9)" when inclusive is true, which keeps only the listed rows.
	 */
	public static int deleteByIds(SQLiteOpenHelper databaseHelper, List<Long> ids, boolean inclusive) {
		String idList = "";
		for (int i = 0; i < ids.size(); i++) {
			// The separator goes before every id except the first, so the list has no leading or
			// trailing comma.
			if (!idList.equals(EMPTY_STRING))
				idList += ", ";
			idList += String.valueOf(ids.get(i));
		}
		return databaseHelper.getWritableDatabase().delete(TABLE_NAME,
				F_ID + (inclusive ? " NOT" : EMPTY_STRING) + " IN ("
						+ idList + ")", null);
	}

	/**
	 * No arguments are bound, so the clause must be complete as given. A null clause deletes every
	 * row in the table.
	 */
	public static int deleteWhere(SQLiteOpenHelper databaseHelper, String whereClause) {
		return deleteWhere(databaseHelper, whereClause, null);
	}

	public static int deleteWhere(SQLiteOpenHelper databaseHelper, String whereClause,
			String[] whereArgs) {
		// Returns the number of rows deleted.
		return databaseHelper.getWritableDatabase().delete(TABLE_NAME, whereClause, whereArgs);
	}

	/**
	 * Fetch all the records from the database. Don't use this unless you know
	 * the table has a small number of entries!
	 * 
	 * @param sortOrder
	 *            Null = database's default.
	 * @return A list of the elements.
	 */
	public static List<GeneratedLocation> findAllObjects(SQLiteOpenHelper databaseHelper, String sortOrder) {
		ArrayList<GeneratedLocation> allObjects = new ArrayList<GeneratedLocation>();
		SQLiteDatabase db = databaseHelper.getReadableDatabase();
		// A null sortOrder leaves the row order to the database.
		Cursor cursor = db.query(TABLE_NAME, ALL_COLUMN_NAMES, null, null, null,
				null, sortOrder);
		// On an empty result, moveToFirst leaves the cursor after the last row, so the check below
		// returns the empty list.
		cursor.moveToFirst();
		if (cursor.isAfterLast()) {
			cursor.close();
			return allObjects;
		}
		while (!cursor.isAfterLast()) {
			// Each object reads the cursor's current row. isPartial is false because every column
			// was requested, so a missing column throws.
			allObjects.add(new GeneratedLocation(databaseHelper, cursor, false));
			cursor.moveToNext();
		}
		cursor.close();
		return allObjects;
	}

	public static GeneratedLocation findById(SQLiteOpenHelper databaseHelper, long objId) {
		SQLiteDatabase db = databaseHelper.getReadableDatabase();
		// The id is concatenated into the selection, and the query is limited to one row. Returns
		// null when no row matches.
		Cursor cursor = db.query(TABLE_NAME, ALL_COLUMN_NAMES, F_ID + " = "
				+ objId, null, null, null, null, "1");
		cursor.moveToFirst();
		if (cursor.isAfterLast()) {
			cursor.close();
			return null;
		}
		// The cursor is closed only after the object has read its row.
		GeneratedLocation obj = new GeneratedLocation(databaseHelper, cursor, false);
		cursor.close();
		return obj;
	}

	
	/**
	 * Getter method for mGlobalId.
	 *
	 * @return The value of the field mGlobalId
	 */
	public long getGlobalId() {
		return mGlobalId;
	}

	
	/**
	 * Setter method for mGlobalId.
	 *
	 * @param globalId The new value for the field mGlobalId.
	 */
	public void setGlobalId(long globalId) {
		mGlobalId = globalId;
		// Marks the object dirty even when the new value equals the old one.
		setIsDirty(true);
	}
	
	public static GeneratedLocation findOneByGlobalId(SQLiteOpenHelper databaseHelper, long mGlobalId) {
		SQLiteDatabase db = databaseHelper.getReadableDatabase();
		// There is no limit here. If several rows share the global id, only the first row the
		// cursor returns is used.
		Cursor cursor = db.query(TABLE_NAME, ALL_COLUMN_NAMES, "global_id = " + mGlobalId, null, null, null, null);
		cursor.moveToFirst();
		if (cursor.isAfterLast()) {
			cursor.close();
			return null;
		}
		GeneratedLocation obj = new GeneratedLocation(databaseHelper, cursor, false);
		cursor.close();
		return obj;
	}
	
	public static int deleteByGlobalId(SQLiteOpenHelper databaseHelper, long mGlobalId) {
		// Removes every row with this global id, not just one. Returns the count removed.
		return databaseHelper.getWritableDatabase().delete(TABLE_NAME, "global_id=" + mGlobalId, null);
	}
	
	
	/**
	 * Getter method for mName.
	 *
	 * @return The value of the field mName
	 */
	public String getName() {
		return mName;
	}

	
	/**
	 * Setter method for mName.
	 *
	 * @param name The new value for the field mName.
	 */
	public void setName(String name) {
		mName = name;
		setIsDirty(true);
	}

	
	/**
	 * Getter method for mImageUrl.
	 *
	 * @return The value of the field mImageUrl
	 */
	public String getImageUrl() {
		return mImageUrl;
	}

	
	/**
	 * Setter method for mImageUrl.
	 *
	 * @param imageUrl The new value for the field mImageUrl.
	 */
	public void setImageUrl(String imageUrl) {
		mImageUrl = imageUrl;
		setIsDirty(true);
	}

	
	/**
	 * Getter method for mType.
	 *
	 * @return The value of the field mType
	 */
	public int getType() {
		return mType;
	}

	
	/**
	 * Setter method for mType.
	 *
	 * @param type The new value for the field mType.
	 */
	public void setType(int type) {
		mType = type;
		setIsDirty(true);
	}

	
	/**
	 * Getter method for mCreatorId.
	 *
	 * @return The value of the field mCreatorId
	 */
	public long getCreatorId() {
		return mCreatorId;
	}

	
	/**
	 * Setter method for mCreatorId.
	 *
	 * @param creatorId The new value for the field mCreatorId.
	 */
	public void setCreatorId(long creatorId) {
		mCreatorId = creatorId;
		setIsDirty(true);
	}

	
	/**
	 * Getter method for mLatitude.
	 *
	 * @return The value of the field mLatitude
	 */
	public double getLatitude() {
		return mLatitude;
	}

	
	/**
	 * Setter method for mLatitude.
	 *
	 * @param latitude The new value for the field mLatitude.
	 */
	public void setLatitude(double latitude) {
		mLatitude = latitude;
		setIsDirty(true);
	}

	
	/**
	 * Getter method for mLongitude.
	 *
	 * @return The value of the field mLongitude
	 */
	public double getLongitude() {
		return mLongitude;
	}

	
	/**
	 * Setter method for mLongitude.
	 *
	 * @param longitude The new value for the field mLongitude.
	 */
	public void setLongitude(double longitude) {
		mLongitude = longitude;
		setIsDirty(true);
	}

	
	/**
	 * Getter method for mAddress.
	 *
	 * @return The value of the field mAddress
	 */
	public String getAddress() {
		return mAddress;
	}

	
	/**
	 * Setter method for mAddress.
	 *
	 * @param address The new value for the field mAddress.
	 */
	public void setAddress(String address) {
		mAddress = address;
		setIsDirty(true);
	}

	
	/**
	 * Getter method for mGeofenceLatitude.
	 *
	 * @return The value of the field mGeofenceLatitude
	 */
	public double getGeofenceLatitude() {
		return mGeofenceLatitude;
	}

	
	/**
	 * Setter method for mGeofenceLatitude.
	 *
	 * @param geofenceLatitude The new value for the field mGeofenceLatitude.
	 */
	public void setGeofenceLatitude(double geofenceLatitude) {
		mGeofenceLatitude = geofenceLatitude;
		setIsDirty(true);
	}

	
	/**
	 * Getter method for mGeofenceLongitude.
	 *
	 * @return The value of the field mGeofenceLongitude
	 */
	public double getGeofenceLongitude() {
		return mGeofenceLongitude;
	}

	
	/**
	 * Setter method for mGeofenceLongitude.
	 *
	 * @param geofenceLongitude The new value for the field mGeofenceLongitude.
	 */
	public void setGeofenceLongitude(double geofenceLongitude) {
		mGeofenceLongitude = geofenceLongitude;
		setIsDirty(true);
	}

	
	/**
	 * Getter method for mGeofenceRadius.
	 *
	 * @return The value of the field mGeofenceRadius
	 */
	public double getGeofenceRadius() {
		return mGeofenceRadius;
	}

	
	/**
	 * Setter method for mGeofenceRadius.
	 *
	 * @param geofenceRadius The new value for the field mGeofenceRadius.
	 */
	public void setGeofenceRadius(double geofenceRadius) {
		mGeofenceRadius = geofenceRadius;
		setIsDirty(true);
	}

	
	/**
	 * Getter method for mPhone.
	 *
	 * @return The value of the field mPhone
	 */
	public String getPhone() {
		return mPhone;
	}

	
	/**
	 * Setter method for mPhone.
	 *
	 * @param phone The new value for the field mPhone.
	 */
	public void setPhone(String phone) {
		mPhone = phone;
		setIsDirty(true);
	}

	
	/**
	 * Getter method for mWebsite.
	 *
	 * @return The value of the field mWebsite
	 */
	public String getWebsite() {
		return mWebsite;
	}

	
	/**
	 * Setter method for mWebsite.
	 *
	 * @param website The new value for the field mWebsite.
	 */
	public void setWebsite(String website) {
		mWebsite = website;
		setIsDirty(true);
	}

	
	/**
	 * Getter method for mMarkForDeletion.
	 *
	 * @return The value of the field mMarkForDeletion
	 */
	public boolean isMarkedForDeletion() {
		return mMarkForDeletion;
	}

	
	/**
	 * Setter method for mMarkForDeletion.
	 *
	 * @param markForDeletion The new value for the field mMarkForDeletion.
	 */
	public void setMarkForDeletion(boolean markForDeletion) {
		mMarkForDeletion = markForDeletion;
		setIsDirty(true);
	}

	
}
