/*
 * Maps rows of the contact table to an object with one field per column. It converts that object
 * to and from Android Cursor rows, org.json objects and ContentValues. The column name constants
 * feed ALL_COLUMN_NAMES, which the query helpers pass to SQLite, and the same strings serve as
 * JSON keys, so renaming one changes both the schema and the JSON format. Cursor hydration goes
 * through the setters and then clears the dirty flag, while JSON hydration writes fields directly
 * and leaves the object dirty and new. Static helpers count, find and delete rows through a passed
 * SQLiteOpenHelper, building most WHERE clauses by string concatenation.
 */
package com.jalmetor.mask.database.objects.base;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

import com.jalmetor.mask.database.DatabaseManager;
import com.jalmetor.mask.database.PersistentObject;
import com.jalmetor.mask.database.objects.Contact;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;

/**
 * Abstract base holding the contact columns and their persistence plumbing; its static finders
 * construct the concrete Contact class from cursor rows, always with partialOkay false.
 */
@SuppressWarnings("UnusedDeclaration")
public abstract class BaseContact extends PersistentObject
{
	/*
	 * MESSAGES
	 */
	private static final String ERROR_MSG_HYDRATE_NO_ID = "Error fetching column 'id' from table 'contact'";
	private static final String ERROR_MSG_HYDRATE_NO_GLOBAL_ID = "Error fetching column 'global_id' from table 'contact'";
	private static final String ERROR_MSG_HYDRATE_NO_PHONE_NUMBER = "Error fetching column 'phone_number' from table 'contact'";
	private static final String ERROR_MSG_HYDRATE_NO_FIRST_NAME = "Error fetching column 'first_name' from table 'contact'";
	private static final String ERROR_MSG_HYDRATE_NO_LAST_NAME = "Error fetching column 'last_name' from table 'contact'";
	private static final String ERROR_MSG_HYDRATE_NO_MY_REL_STATE = "Error fetching column 'my_relationship_state' from table 'contact'";
	private static final String ERROR_MSG_HYDRATE_NO_THEIR_REL_STATE = "Error fetching column 'their_relationship_state' from table 'contact'";
	private static final String ERROR_MSG_HYDRATE_NO_ENTITY_TYPE = "Error fetching column 'entity_type' from table 'contact'";
	private static final String ERROR_MSG_HYDRATE_NO_BROAD_USER_TYPE = "Error fetching column 'broad_id' from table 'contact'";
	private static final String ERROR_MSG_HYDRATE_NO_ROOT = "Error fetching column 'root' from table 'contact'";
	private static final String ERROR_MSG_HYDRATE_NO_RANK = "Error fetching column 'rank' from table 'contact'";
	private static final String ERROR_MSG_HYDRATE_NO_IMAGE_URL = "Error fetching column 'image_url' from table 'contact'";
	private static final String ERROR_MSG_HYDRATE_NO_INTRODUCER_ID = "Error fetching column 'introducer_id' from table 'contact'";
	private static final String ERROR_MSG_HYDRATE_NO_INTRODUCER_NAME = "Error fetching column 'introducer_name' from table 'contact'";
	private static final String ERROR_MSG_HYDRATE_NO_INTRODUCTION_MESSAGE = "Error fetching column 'introduction_message' from table 'contact'";
	private static final String ERROR_MSG_HYDRATE_NO_STATE_UPDATED = "Error fetching column 'state_updated' from table 'contact'";
	/**
	 * Thrown before any column is read, so a closed cursor never yields a half-filled object.
	 */
	private static final String ERROR_MSG_CLOSED_CURSOR = "Tried to hyrdate entity from closed cursor.";

	/**
	 * Default for every text field in initNewObject and the starting value of the id list in
	 * deleteByIds, where it also signals whether a separator is needed.
	 */
	private static final String EMPTY_STRING = "";
	/*
	 * TABLE STUFF
	 */
	public static final String TABLE_NAME = "contact";
	/**
	 * Named _id, the row id column name that Android's CursorAdapter expects; the same string is
	 * the JSON key for the id.
	 */
	public static final String F_ID = "_id";
	public static final String F_GLOBAL_ID = "global_id";
	public static final String F_PHONE_NUMBER = "phone_number";
	public static final String F_FIRST_NAME = "first_name";
	public static final String F_LAST_NAME = "last_name";
	public static final String F_MY_REL_STATE = "my_relationship_state";
	public static final String F_THEIR_REL_STATE = "their_relationship_state";
	public static final String F_ENTITY_TYPE = "entity_type";
	/**
	 * The column is called broad_id even though the field and accessors use the BroadUserType
	 * name; queries, ContentValues and JSON all use this string.
	 */
	public static final String F_BROAD_USER_TYPE = "broad_id";
	/**
	 * Stored as an integer in the table, where 1 is true, but written and read as a JSON boolean.
	 */
	public static final String F_ROOT = "root";
	public static final String F_RANK = "rank";
	public static final String F_IMAGE_URL = "image_url";
	public static final String F_INTRODUCER_ID = "introducer_id";
	public static final String F_INTRODUCER_NAME = "introducer_name";
	public static final String F_INTRODUCTION_MESSAGE = "introduction_message";
	/**
	 * Holds a long; setDateCreated fills it with epoch milliseconds taken from a Date.
	 */
	public static final String F_STATE_UPDATED = "state_updated";

	/**
	 * Projection for every query in this class; it includes _id, unlike getContentValues. Column
	 * order does not matter to hydrate, which looks each column up by name.
	 */
	public static final String[] ALL_COLUMN_NAMES = new String[] {F_ID, F_RANK, F_GLOBAL_ID, F_PHONE_NUMBER, F_FIRST_NAME, F_LAST_NAME, F_MY_REL_STATE,
																																F_THEIR_REL_STATE, F_ENTITY_TYPE, F_BROAD_USER_TYPE,
																																F_ROOT, F_IMAGE_URL, F_INTRODUCER_ID, F_INTRODUCER_NAME,
																																F_INTRODUCTION_MESSAGE, F_STATE_UPDATED};

	/*
	 * COLUMNS & RELATIONS
	 */
	private long mGlobalId;
	private String mPhoneNumber;
	private String mFirstName;
	private String mLastName;
	private int mMyRelationshipState;
	private int mTheirRelationshipState;
	private long mEntityType;
	private long mBroadUserType;
	/**
	 * Defaults to true for a new object, see initNewObject.
	 */
	private boolean mIsRoot;
	private int mRank;
	private String mImageUrl;
	private long mIntroducerId;
	private String mIntroducerName;
	private String mIntroductionMessage;
	private long mStateUpdated;

	/*
	 * QUERIES
	 */
	private static final String COUNT_STATEMENT = "SELECT COUNT(" + F_ID + ")" + " FROM " + TABLE_NAME;

	public BaseContact(SQLiteOpenHelper databaseHelper)
	{
		super(databaseHelper);
	}
	/**
	 * Hands the cursor, positioned at its current row, and the partialOkay flag on to
	 * PersistentObject together with the helper.
	 */
	public BaseContact(SQLiteOpenHelper databaseHelper, Cursor c, boolean partialOkay)
	{
		super(databaseHelper, c, partialOkay);
	}

	/*
	 * INIT
	 */
	@Override
	protected void initNewObject()
	{
		// Lets the parent reset its own state before the contact columns receive their defaults.
		super.initNewObject();

		// Text fields start as empty strings rather than null, so getters return non-null values
		// until a setter or hydrate stores a null.
		mRank = 0;
		mGlobalId = 0;
		mPhoneNumber = EMPTY_STRING;
		mFirstName = EMPTY_STRING;
		mLastName = EMPTY_STRING;
		mMyRelationshipState = 0;
		mTheirRelationshipState = 0;
		mEntityType = 0;
		mBroadUserType = 0;
		// A new contact counts as root by default; every numeric default is 0.
		mIsRoot = true;
		mImageUrl = EMPTY_STRING;
		mIntroducerId = 0;
		mIntroducerName = EMPTY_STRING;
		mIntroductionMessage = EMPTY_STRING;
		mStateUpdated = 0;
	}

	/**
	 * Returns the shared static array itself, so a caller that writes into it changes the
	 * projection for every query in this class.
	 */
	@Override
	public String[] getAllColumnNames()
	{
		return ALL_COLUMN_NAMES;
	}

	/**
	 * This override and the next one tell PersistentObject which table and id column a contact
	 * maps to.
	 */
	@Override
	public String getTableName()
	{
		return TABLE_NAME;
	}

	@Override
	public String getIdColumnName()
	{
		return F_ID;
	}
	/*
	 * HYDRATION & DEHYDRATION
	 */
	@Override
	public void hydrate(Cursor c, boolean partialOkay)
	{
		// Checked first, so a closed cursor fails even when partialOkay is true.
		if(c.isClosed()) {
			throw new PersistentObjectHydrateException(ERROR_MSG_CLOSED_CURSOR);
		}

		// Each column is read in its own try block, because getColumnIndexOrThrow throws
		// IllegalArgumentException when the projection lacks that column. With partialOkay false,
		// the first missing column aborts hydration with a column-specific message. With
		// partialOkay true, the field keeps its prior value, the object is marked incomplete and
		// reading continues.
		try {
			setId(c.getLong(c.getColumnIndexOrThrow(F_ID)));
		} catch(Exception e) {
			if(!partialOkay) {
				e.printStackTrace();
				throw new PersistentObjectHydrateException(ERROR_MSG_HYDRATE_NO_ID, e);
			} else {
				// One missing column is enough to mark the whole object incomplete; later
				// successful reads do not reset the flag.
				setIsComplete(false);
			}
		}

		try {
			setGlobalId(c.getLong(c.getColumnIndexOrThrow(F_GLOBAL_ID)));
		} catch(Exception e) {
			if(!partialOkay) {
				e.printStackTrace();
				throw new PersistentObjectHydrateException(ERROR_MSG_HYDRATE_NO_GLOBAL_ID, e);
			} else {
				setIsComplete(false);
			}
		}

		try {
			setPhoneNumber(c.getString(c.getColumnIndexOrThrow(F_PHONE_NUMBER)));
		} catch(Exception e) {
			if(!partialOkay) {
				e.printStackTrace();
				throw new PersistentObjectHydrateException(ERROR_MSG_HYDRATE_NO_PHONE_NUMBER, e);
			} else {
				setIsComplete(false);
			}
		}

		try {
			setFirstName(c.getString(c.getColumnIndexOrThrow(F_FIRST_NAME)));
		} catch(Exception e) {
			if(!partialOkay) {
				e.printStackTrace();
				throw new PersistentObjectHydrateException(ERROR_MSG_HYDRATE_NO_FIRST_NAME, e);
			} else {
				setIsComplete(false);
			}
		}

		try {
			setLastName(c.getString(c.getColumnIndexOrThrow(F_LAST_NAME)));
		} catch(Exception e) {
			if(!partialOkay) {
				e.printStackTrace();
				throw new PersistentObjectHydrateException(ERROR_MSG_HYDRATE_NO_LAST_NAME, e);
			} else {
				setIsComplete(false);
			}
		}

		try {
			setMyRelationshipState(c.getInt(c.getColumnIndexOrThrow(F_MY_REL_STATE)));
		} catch(Exception e) {
			if(!partialOkay) {
				e.printStackTrace();
				throw new PersistentObjectHydrateException(ERROR_MSG_HYDRATE_NO_MY_REL_STATE, e);
			} else {
				setIsComplete(false);
			}
		}

		try {
			setTheirRelationshipState(c.getInt(c.getColumnIndexOrThrow(F_THEIR_REL_STATE)));
		} catch(Exception e) {
			if(!partialOkay) {
				e.printStackTrace();
				throw new PersistentObjectHydrateException(ERROR_MSG_HYDRATE_NO_THEIR_REL_STATE, e);
			} else {
				setIsComplete(false);
			}
		}

		try {
			setEntityType(c.getLong(c.getColumnIndexOrThrow(F_ENTITY_TYPE)));
		} catch(Exception e) {
			if(!partialOkay) {
				e.printStackTrace();
				throw new PersistentObjectHydrateException(ERROR_MSG_HYDRATE_NO_ENTITY_TYPE, e);
			} else {
				setIsComplete(false);
			}
		}

		try {
			setBroadUserType(c.getLong(c.getColumnIndexOrThrow(F_BROAD_USER_TYPE)));
		} catch(Exception e) {
			if(!partialOkay) {
				e.printStackTrace();
				throw new PersistentObjectHydrateException(ERROR_MSG_HYDRATE_NO_BROAD_USER_TYPE, e);
			} else {
				setIsComplete(false);
			}
		}

		try {
			setRank(c.getInt(c.getColumnIndexOrThrow(F_RANK)));
		} catch(Exception e) {
			if(!partialOkay) {
				e.printStackTrace();
				throw new PersistentObjectHydrateException(ERROR_MSG_HYDRATE_NO_RANK, e);
			} else {
				setIsComplete(false);
			}
		}

		try {
			// SQLite has no boolean type, so root is read as an integer and only 1 becomes true;
			// 0, 2 and -1 all read as false.
			setRoot(c.getInt(c.getColumnIndexOrThrow(F_ROOT)) == 1);
		} catch(Exception e) {
			if(!partialOkay) {
				e.printStackTrace();
				throw new PersistentObjectHydrateException(ERROR_MSG_HYDRATE_NO_ROOT, e);
			} else {
				setIsComplete(false);
			}
		}

		try {
			setImageUrl(c.getString(c.getColumnIndexOrThrow(F_IMAGE_URL)));
		} catch(Exception e) {
			if(!partialOkay) {
				e.printStackTrace();
				throw new PersistentObjectHydrateException(ERROR_MSG_HYDRATE_NO_IMAGE_URL, e);
			} else {
				setIsComplete(false);
			}
		}

		try {
			setIntroducerId(c.getLong(c.getColumnIndexOrThrow(F_INTRODUCER_ID)));
		} catch(Exception e) {
			if(!partialOkay) {
				e.printStackTrace();
				throw new PersistentObjectHydrateException(ERROR_MSG_HYDRATE_NO_INTRODUCER_ID, e);
			} else {
				setIsComplete(false);
			}
		}

		try {
			setIntroducerName(c.getString(c.getColumnIndexOrThrow(F_INTRODUCER_NAME)));
		} catch(Exception e) {
			if(!partialOkay) {
				e.printStackTrace();
				throw new PersistentObjectHydrateException(ERROR_MSG_HYDRATE_NO_INTRODUCER_NAME, e);
			} else {
				setIsComplete(false);
			}
		}

		try {
			setIntroductionMessage(c.getString(c.getColumnIndexOrThrow(F_INTRODUCTION_MESSAGE)));
		} catch(Exception e) {
			if(!partialOkay) {
				e.printStackTrace();
				throw new PersistentObjectHydrateException(ERROR_MSG_HYDRATE_NO_INTRODUCTION_MESSAGE, e);
			} else {
				setIsComplete(false);
			}
		}

		try {
			setStateUpdated(c.getLong(c.getColumnIndexOrThrow(F_STATE_UPDATED)));
		} catch(Exception e) {
			if(!partialOkay) {
				e.printStackTrace();
				throw new PersistentObjectHydrateException(ERROR_MSG_HYDRATE_NO_STATE_UPDATED, e);
			} else {
				setIsComplete(false);
			}
		}

		// Every setter called above marks the object dirty, so the flag is cleared last to show
		// that the fields now match the stored row.
		setIsDirty(false);
	}

	@Override
	public void hydrate(JSONObject json, boolean partialOkay)
	{
		// Same per-field pattern as the cursor version, but values are looked up by key in the
		// JSON object. The JSONObject getters throw JSONException for a missing key or a value
		// that cannot be converted to the requested type.
		try {
			setId(json.getLong(F_ID));
		} catch(Exception e) {
			if(!partialOkay) {
				e.printStackTrace();
				throw new PersistentObjectHydrateException(ERROR_MSG_HYDRATE_NO_ID, e);
			} else {
				setIsComplete(false);
			}
		}

		try {
			// From here on fields are assigned directly rather than through setters, so no
			// per-field dirty flag is raised; the flags are set once at the end.
			mGlobalId = json.getLong(F_GLOBAL_ID);
		} catch(Exception e) {
			if(!partialOkay) {
				e.printStackTrace();
				throw new PersistentObjectHydrateException(ERROR_MSG_HYDRATE_NO_GLOBAL_ID, e);
			} else {
				setIsComplete(false);
			}
		}

		try {
			mPhoneNumber = json.getString(F_PHONE_NUMBER);
		} catch(Exception e) {
			if(!partialOkay) {
				e.printStackTrace();
				throw new PersistentObjectHydrateException(ERROR_MSG_HYDRATE_NO_PHONE_NUMBER, e);
			} else {
				setIsComplete(false);
			}
		}

		try {
			mFirstName = json.getString(F_FIRST_NAME);
		} catch(Exception e) {
			if(!partialOkay) {
				e.printStackTrace();
				throw new PersistentObjectHydrateException(ERROR_MSG_HYDRATE_NO_FIRST_NAME, e);
			} else {
				setIsComplete(false);
			}
		}

		try {
			mLastName = json.getString(F_LAST_NAME);
		} catch(Exception e) {
			if(!partialOkay) {
				e.printStackTrace();
				throw new PersistentObjectHydrateException(ERROR_MSG_HYDRATE_NO_LAST_NAME, e);
			} else {
				setIsComplete(false);
			}
		}

		try {
			mMyRelationshipState = json.getInt(F_MY_REL_STATE);
		} catch(Exception e) {
			if(!partialOkay) {
				e.printStackTrace();
				throw new PersistentObjectHydrateException(ERROR_MSG_HYDRATE_NO_MY_REL_STATE, e);
			} else {
				setIsComplete(false);
			}
		}

		try {
			mTheirRelationshipState = json.getInt(F_THEIR_REL_STATE);
		} catch(Exception e) {
			if(!partialOkay) {
				e.printStackTrace();
				throw new PersistentObjectHydrateException(ERROR_MSG_HYDRATE_NO_THEIR_REL_STATE, e);
			} else {
				setIsComplete(false);
			}
		}

		try {
			mEntityType = json.getLong(F_ENTITY_TYPE);
		} catch(Exception e) {
			if(!partialOkay) {
				e.printStackTrace();
				throw new PersistentObjectHydrateException(ERROR_MSG_HYDRATE_NO_ENTITY_TYPE, e);
			} else {
				setIsComplete(false);
			}
		}

		try {
			mBroadUserType = json.getLong(F_BROAD_USER_TYPE);
		} catch(Exception e) {
			if(!partialOkay) {
				e.printStackTrace();
				throw new PersistentObjectHydrateException(ERROR_MSG_HYDRATE_NO_BROAD_USER_TYPE, e);
			} else {
				setIsComplete(false);
			}
		}

		try {
			// Read as a JSON boolean to match getJSONObject, not as the 0/1 integer that the
			// cursor path expects.
			mIsRoot = json.getBoolean(F_ROOT);
		} catch(Exception e) {
			if(!partialOkay) {
				e.printStackTrace();
				throw new PersistentObjectHydrateException(ERROR_MSG_HYDRATE_NO_ROOT, e);
			} else {
				setIsComplete(false);
			}
		}

		try {
			mRank = json.getInt(F_RANK);
		} catch(Exception e) {
			if(!partialOkay) {
				e.printStackTrace();
				throw new PersistentObjectHydrateException(ERROR_MSG_HYDRATE_NO_RANK, e);
			} else {
				setIsComplete(false);
			}
		}

		try {
			mImageUrl = json.getString(F_IMAGE_URL);
		} catch(Exception e) {
			if(!partialOkay) {
				e.printStackTrace();
				throw new PersistentObjectHydrateException(ERROR_MSG_HYDRATE_NO_IMAGE_URL, e);
			} else {
				setIsComplete(false);
			}
		}

		try {
			mIntroducerId = json.getLong(F_INTRODUCER_ID);
		} catch(Exception e) {
			if(!partialOkay) {
				e.printStackTrace();
				throw new PersistentObjectHydrateException(ERROR_MSG_HYDRATE_NO_INTRODUCER_ID, e);
			} else {
				setIsComplete(false);
			}
		}

		try {
			mIntroducerName = json.getString(F_INTRODUCER_NAME);
		} catch(Exception e) {
			if(!partialOkay) {
				e.printStackTrace();
				throw new PersistentObjectHydrateException(ERROR_MSG_HYDRATE_NO_INTRODUCER_NAME, e);
			} else {
				setIsComplete(false);
			}
		}

		try {
			mIntroductionMessage = json.getString(F_INTRODUCTION_MESSAGE);
		} catch(Exception e) {
			if(!partialOkay) {
				e.printStackTrace();
				throw new PersistentObjectHydrateException(ERROR_MSG_HYDRATE_NO_INTRODUCTION_MESSAGE, e);
			} else {
				setIsComplete(false);
			}
		}

		try {
			mStateUpdated = json.getLong(F_STATE_UPDATED);
		} catch(Exception e) {
			if(!partialOkay) {
				e.printStackTrace();
				throw new PersistentObjectHydrateException(ERROR_MSG_HYDRATE_NO_STATE_UPDATED, e);
			} else {
				setIsComplete(false);
			}
		}

		// Even when the JSON carried an _id, the object is flagged dirty and new, the opposite of
		// what the cursor path leaves behind.
		setIsDirty(true);
		setIsNew(true);
	}

	@Override
	public JSONObject getJSONObject()
	{
		// Writes every column, including _id, under its column name, so hydrate(JSONObject, false)
		// can read this output back. The checked JSONException from put is rethrown as an
		// unchecked RuntimeException.
		try {
			JSONObject json = new JSONObject();
			json.put(F_ID, getId());
			json.put(F_GLOBAL_ID, mGlobalId);
			json.put(F_PHONE_NUMBER, mPhoneNumber);
			json.put(F_FIRST_NAME, mFirstName);
			json.put(F_LAST_NAME, mLastName);
			json.put(F_MY_REL_STATE, mMyRelationshipState);
			json.put(F_THEIR_REL_STATE, mTheirRelationshipState);
			json.put(F_ENTITY_TYPE, mEntityType);
			json.put(F_BROAD_USER_TYPE, mBroadUserType);
			// Root is written as a boolean here, not as the 0/1 integer kept in the table.
			json.put(F_ROOT, mIsRoot);
			json.put(F_RANK, mRank);
			json.put(F_IMAGE_URL, mImageUrl);
			json.put(F_INTRODUCER_ID, mIntroducerId);
			json.put(F_INTRODUCER_NAME, mIntroducerName);
			json.put(F_INTRODUCTION_MESSAGE, mIntroductionMessage);
			json.put(F_STATE_UPDATED, mStateUpdated);
			return json;
		} catch(Exception e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		}
	}

	@Override
	public ContentValues getContentValues()
	{
		// _id is left out, so only the data columns go into these values.
		ContentValues cv = new ContentValues(14);

		cv.put(F_GLOBAL_ID, mGlobalId);
		cv.put(F_PHONE_NUMBER, mPhoneNumber);
		cv.put(F_FIRST_NAME, mFirstName);
		cv.put(F_LAST_NAME, mLastName);
		cv.put(F_MY_REL_STATE, mMyRelationshipState);
		cv.put(F_THEIR_REL_STATE, mTheirRelationshipState);
		cv.put(F_ENTITY_TYPE, mEntityType);
		cv.put(F_BROAD_USER_TYPE, mBroadUserType);
		cv.put(F_RANK, mRank);
		// The boolean is bound by SQLite as 1 or 0, which is the value hydrate(Cursor) tests
		// against.
		cv.put(F_ROOT, mIsRoot);
		cv.put(F_IMAGE_URL, mImageUrl);
		cv.put(F_INTRODUCER_ID, mIntroducerId);
		cv.put(F_INTRODUCER_NAME, mIntroducerName);
		cv.put(F_INTRODUCTION_MESSAGE, mIntroductionMessage);
		cv.put(F_STATE_UPDATED, mStateUpdated);

		return cv;
	}

	/*
	 * SUMMARY, GROUPS, & FUNCTIONS
	 */
	public static long getCount(SQLiteOpenHelper helper)
	{
		// Passing a null where counts every row.
		return getCount(helper, null);
	}
	/**
	 * The where text is appended unchanged after WHERE with no bound arguments, so it must already
	 * be valid SQL. For example, where "rank > 0" runs SELECT COUNT(_id) FROM contact WHERE rank >
	 * 0.
	 */
	public static long getCount(SQLiteOpenHelper helper, String where)
	{
		SQLiteStatement stmt;
		if(where == null) {
			stmt = helper.getReadableDatabase().compileStatement(COUNT_STATEMENT);
		}
		else {
			stmt = helper.getReadableDatabase().compileStatement(COUNT_STATEMENT + " WHERE " + where);
		}
		// simpleQueryForLong reads the first column of the single result row; the compiled
		// statement is closed right after.
		long count = stmt.simpleQueryForLong();
		stmt.close();
		return count;
	}

	/**
	 * True only when the unfiltered count is 0.
	 */
	public static boolean isTableEmpty(SQLiteOpenHelper helper)
	{
		return getCount(helper, null) == 0;
	}
	/*
	 * GROUP OPERATIONS
	 */
	public static int deleteById(SQLiteOpenHelper helper, long id, boolean isNot)
	{
		// isNot flips the comparison: for id 5, false deletes the row with _id 5 and true deletes
		// every other row. Returns the number of rows deleted, and no change listeners are
		// notified here.
		return helper.getWritableDatabase().delete(TABLE_NAME, F_ID + ((isNot) ? " <> " : " = ") + id, null);
	}

	public static int deleteByIds(SQLiteOpenHelper helper, List<Long> ids, boolean isNot)
	{
		// Builds a comma-separated list. For example, ids [3, 7] give "3, 7" and the clause _id IN
		// (3, 7), or _id NOT IN (3, 7) when isNot is true. An empty list leaves the parentheses
		// empty.
		String idString = EMPTY_STRING;
		for(int i = 0; i < ids.size(); ++i) {
			// A separator goes in before every id except the first, which is detected by the list
			// string still being empty.
			if(!idString.equals(EMPTY_STRING)) {
				idString += ", ";
			}
			idString += String.valueOf(ids.get(i));
		}
		return helper.getWritableDatabase().delete(TABLE_NAME, F_ID + ((isNot) ? " NOT" : EMPTY_STRING) + " IN (" + idString + ")", null);
	}
	public static int deleteWhere(SQLiteOpenHelper helper, String where)
	{
		return deleteWhere(helper, where, null);
	}
	/**
	 * Passes where and whereArgs straight to SQLiteDatabase.delete, where a null where deletes all
	 * rows. Returns the deleted row count without notifying listeners.
	 */
	public static int deleteWhere(SQLiteOpenHelper helper, String where, String[] whereArgs)
	{
		return helper.getWritableDatabase().delete(TABLE_NAME, where, whereArgs);
	}
	public static List<Contact> findAllObjects(SQLiteOpenHelper helper, String orderBy)
	{
		List<Contact> objectList = new ArrayList<>();
		// A null orderBy leaves the row order to SQLite.
		Cursor c = helper.getReadableDatabase().query(TABLE_NAME, ALL_COLUMN_NAMES, null, null, null, null, orderBy);

		// When the cursor holds no rows, moveToFirst leaves it past the end, so the isAfterLast
		// test returns the empty list.
		c.moveToFirst();
		if(c.isAfterLast()) {
			c.close();
			return objectList;
		}
		while(!c.isAfterLast()) {
			// Each Contact reads the cursor's current row with partialOkay false, so a missing
			// column throws instead of producing an incomplete object.
			objectList.add(new Contact(helper, c, false));
			c.moveToNext();
		}
		c.close();
		return objectList;
	}
	/*
	 * COLUMN ACCESS
	 */
	/*
	 * GLOBAL ID
	 */
	public long getGlobalId()
	{
		return mGlobalId;
	}
	/**
	 * Like every setter here, it marks the object dirty even when the value is unchanged.
	 */
	public void setGlobalId(long globalId) {
		mGlobalId = globalId;
		setIsDirty(true);
	}
	/*
	 * OBJECT LOOKUPS ON GLOBALID
	 */
	public static Contact findOneByGlobalId(SQLiteOpenHelper helper, long globalId)
	{
		// Only the first matching row is returned and any further rows with the same global_id are
		// ignored; null means no row matched.
		Cursor c = helper.getReadableDatabase().query(TABLE_NAME, ALL_COLUMN_NAMES, F_GLOBAL_ID + " = " + globalId, null, null, null, null);
		c.moveToFirst();
		if(c.isAfterLast()) {
			c.close();
			return null;
		}
		Contact object = new Contact(helper, c, false);
		c.close();
		return object;
	}

	public static int deleteByGlobalId(SQLiteOpenHelper helper, long global_id)
	{
		// Unlike the other delete helpers, this one notifies DatabaseManager's listeners about the
		// contact table, and only when at least one row was removed.
		int count = helper.getWritableDatabase().delete(TABLE_NAME, F_GLOBAL_ID + "=" + global_id, null);

		if(count > 0) {
			DatabaseManager.getInstance().notifyDataChangeListeners(BaseContact.TABLE_NAME);
		}

		return count;
	}
	/*
	 * PHONE NUMBER
	 */
	public String getPhoneNumber()
	{
		return mPhoneNumber;
	}
	/**
	 * Accepts null, and getContentValues then puts null for the phone_number column.
	 */
	public void setPhoneNumber(String phoneNumber) {
		mPhoneNumber = phoneNumber;
		setIsDirty(true);
	}
	/*
	 * FIRST NAME
	 */
	public String getFirstName()
	{
		return mFirstName;
	}
	public void setFirstName(String firstName) {
		mFirstName = firstName;
		setIsDirty(true);
	}
	/*
	 * LAST NAME
	 */
	public String getLastName()
	{
		return mLastName;
	}
	public void setLastName(String lastName) {
		mLastName = lastName;
		setIsDirty(true);
	}
	/*
	 * MY RELATIONSHIP STATE
	 */
	public int getMyRelationshipState()
	{
		return mMyRelationshipState;
	}
	public void setMyRelationshipState(int myRelState) {
		mMyRelationshipState = myRelState;
		setIsDirty(true);
	}

	/*
	 * THEIR RELATIONSHIP STATE
	 */
	public int getTheirRelationshipState()
	{
		return mTheirRelationshipState;
	}
	public void setTheirRelationshipState(int theirRelState) {
		mTheirRelationshipState = theirRelState;
		setIsDirty(true);
	}
	/*
	 * ENTITY TYPE
	 */
	public long getEntityType()
	{
		return mEntityType;
	}
	public void setEntityType(long entityType) {
		mEntityType = entityType;
		setIsDirty(true);
	}
	/*
	 * BROAD USER TYPE
	 */
	public long getBroadUserType()
	{
		return mBroadUserType;
	}
	public void setBroadUserType(long broadId) {
		mBroadUserType = broadId;
		setIsDirty(true);
	}
	/*
	 * ROOT
	 */
	public boolean getRoot()
	{
		return mIsRoot;
	}
	/**
	 * Only changes the field; the 0/1 conversion happens when the values reach SQLite.
	 */
	public void setRoot(boolean root) {
		mIsRoot = root;
		setIsDirty(true);
	}
	/*
	 * RANK
	 */
	public int getRank()
	{
		return mRank;
	}
	public void setRank(int rank) {
		mRank = rank;
		setIsDirty(true);
	}
	/*
	 * IMAGE URL
	 */
	public String getImageUrl()
	{
		return mImageUrl;
	}
	public void setImageUrl(String imageUrl) {
		mImageUrl = imageUrl;
		setIsDirty(true);
	}
	/*
	 * INTRODUCER ID
	 */
	public long getIntroducerId()
	{
		return mIntroducerId;
	}
	public void setIntroducerId(long introducerId) {
		mIntroducerId = introducerId;
		setIsDirty(true);
	}
	/*
	 * INTRODUCER NAME
	 */
	public String getIntroducerName()
	{
		return mIntroducerName;
	}
	public void setIntroducerName(String introducerName) {
		mIntroducerName = introducerName;
		setIsDirty(true);
	}
	/*
	 * INTRO MESSAGE
	 */
	public String getIntroductionMessage()
	{
		return mIntroductionMessage;
	}
	public void setIntroductionMessage(String introMessage) {
		mIntroductionMessage = introMessage;
		setIsDirty(true);
	}
	/*
	 * STATE UPDATED
	 */
	public long getStateUpdated()
	{
		return mStateUpdated;
	}
	/**
	 * The raw long is handed to formatSQLDate from PersistentObject for formatting.
	 */
	public String getStateUpdatedAsString() {
		return formatSQLDate(mStateUpdated);
	}
	public void setStateUpdated(long stateUpdated) {
		mStateUpdated = stateUpdated;
		setIsDirty(true);
	}
	/**
	 * Stores the Date's epoch milliseconds in state_updated through setStateUpdated, so it also
	 * marks the object dirty; a null Date throws NullPointerException.
	 */
	public void setDateCreated(Date dateCreated) {
		setStateUpdated(dateCreated.getTime());
	}
}
