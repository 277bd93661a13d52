/*
 * Maps rows of the app_notification SQLite table to objects and back, on top of PersistentObject.
 * A row comes in through hydrate(Cursor), which reads each column by name and, if one cannot be
 * read, either marks the object incomplete or throws, depending on isPartial. Data goes out
 * through getContentValues, which lists every column except _id. Static helpers build count,
 * delete and lookup SQL from the same column constants and wrap each returned row in an
 * AppNotification. Every setter calls setIsDirty(true), and hydrate clears the flag only after all
 * columns are read, so a freshly loaded object ends up not dirty.
 */
package com.jalmetor.mask.database.objects.base;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

import com.jalmetor.mask.database.PersistentObject;
import com.jalmetor.mask.database.objects.AppNotification;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class BaseAppNotification extends PersistentObject {

	public static final String TABLE_NAME = "app_notification";
	public static final String F_ID = "_id";
	public static final String F_GLOBAL_ID = "global_id";
	public static final String F_TYPE = "type";
	public static final String F_SENDER_ID = "sender_id";
	public static final String F_SENDER_NAME = "sender_name";
	public static final String F_SENDER_ENTITY_TYPE = "sender_entity_type";
	public static final String F_SENDER_IMAGE = "sender_image";
	public static final String F_PLACE_ID = "place_id";
	public static final String F_PLACE_TYPE = "place_type";
	public static final String F_PLACE_NAME = "place_name";
	public static final String F_TITLE = "title";
	public static final String F_CONTENT = "content";
	public static final String F_ADDITIONAL_INFO = "additional_info";
	public static final String F_CLICK_URL = "click_url";
	public static final String F_SPONSORED = "sponsored";
	public static final String F_VIEWED_STATE = "viewed_state";
	public static final String F_DATE_CREATED = "date_created";
	public static final String F_DAY_GROUP = "day_group";

	/**
	 * Projection used by the finder queries, so every query returns all columns and a full,
	 * non-partial hydrate can succeed; unlike getContentValues it includes _id.
	 */
	public static final String[] ALL_COLUMN_NAMES = new String[] { F_ID,
			F_GLOBAL_ID, F_TYPE, F_SENDER_ID, F_SENDER_NAME, F_SENDER_ENTITY_TYPE,
			F_SENDER_IMAGE, F_PLACE_ID, F_PLACE_TYPE, F_PLACE_NAME, F_TITLE,
			F_CONTENT, F_ADDITIONAL_INFO, F_CLICK_URL, F_SPONSORED,
			F_VIEWED_STATE, F_DATE_CREATED, F_DAY_GROUP };

    private static final String ERROR_MSG_CLOSED_CURSOR = "Tried to hyrdate AppNotification from closed cursor.";
    /**
     * The %s is filled with the failing column name by String.format in hydrate, for example
     * "Error fetching column 'title' from table 'app_notification'".
     */
    private static final String ERROR_MSG_HYDRATE = "Error fetching column '%s' from table '" + TABLE_NAME + "'";

	private long mGlobalId;
	private int mType;
	private long mSenderId;
    private String mSenderName;
	private int mSenderEntityType;
	private String mSenderImage;
	private long mPlaceId;
	private String mPlaceType;
    private String mPlaceName;
	private String mTitle;
	private String mContent;
	private String mAdditionalInfo;
	private String mClickUrl;
	private boolean mSponsored;
	/**
	 * Stored in the database as the int from getValue; ViewedState.byValue returns null for any
	 * int other than 0, 1 or 2, so after hydrate this field can hold null.
	 */
	private ViewedState mViewedState;
	/**
	 * Epoch milliseconds, set from System.currentTimeMillis in initNewObject unless overwritten.
	 */
	private long mDateCreated;
	private long mDayGroup;

	/**
	 * Counts _id values over the whole table; getCount appends " WHERE " plus caller text when
	 * criteria is given.
	 */
	private static final String COUNT_STATEMENT = "SELECT COUNT(" + F_ID
			+ ") FROM " + TABLE_NAME;
	/**
	 * Used by deleteByIds both as the starting value of the id list and as the test for whether a
	 * separator is needed yet.
	 */
	private static final String EMPTY_STRING = "";

	public BaseAppNotification(SQLiteOpenHelper dbHelper) {
		super(dbHelper);
	}

	/**
	 * Passes the cursor row and the partial flag on to PersistentObject; isPartial decides in
	 * hydrate whether a missing column is tolerated or fatal.
	 */
	public BaseAppNotification(SQLiteOpenHelper dbHelper, Cursor c,
			boolean isPartial) {
		super(dbHelper, c, isPartial);
	}

	@Override
	protected void initNewObject() {
		super.initNewObject();
		mGlobalId = 0;
		mType = 0;
		mSenderId = 0;
		mSenderName = "";
		mSenderEntityType = 0;
		mSenderImage = "";
		mPlaceId = 0;
		mPlaceType = "";
		mPlaceName = "";
		mTitle = "";
		mContent = "";
		mAdditionalInfo = "";
		mClickUrl = "";
		mSponsored = false;
		mViewedState = ViewedState.ALREADY_VIEWED;
		mDateCreated = System.currentTimeMillis();
		mDayGroup = System.currentTimeMillis();
	}

	@Override
	public String getTableName() {
		return TABLE_NAME;
	}

	@Override
	public String getIdColumnName() {
		return F_ID;
	}

	@Override
	public String[] getAllColumnNames() {
		return ALL_COLUMN_NAMES;
	}

	@Override
	public void hydrate(Cursor c, boolean isPartial) {
		// Checked before any read so a closed cursor fails with one clear message instead of an
		// exception for every column.
		if (c.isClosed())
			throw new PersistentObjectHydrateException(
					ERROR_MSG_CLOSED_CURSOR);

		try {
			// The row id goes through the inherited setId; it is read here but never written by
			// getContentValues.
			setId(c.getLong(c.getColumnIndexOrThrow(F_ID)));
		} catch (Exception e) {
			if (isPartial) {
				setIsComplete(false);
			} else {
				e.printStackTrace();
				throw new PersistentObjectHydrateException(String.format(
						ERROR_MSG_HYDRATE, F_ID), e);
			}
		}
		try {
			setGlobalId(c.getLong(c.getColumnIndexOrThrow(F_GLOBAL_ID)));
		} catch (Exception e) {
			if (isPartial) {
				setIsComplete(false);
			} else {
				e.printStackTrace();
				throw new PersistentObjectHydrateException(String.format(
						ERROR_MSG_HYDRATE, F_GLOBAL_ID), e);
			}
		}
		try {
			setType(c.getInt(c.getColumnIndexOrThrow(F_TYPE)));
		} catch (Exception e) {
			if (isPartial) {
				setIsComplete(false);
			} else {
				e.printStackTrace();
				throw new PersistentObjectHydrateException(String.format(
						ERROR_MSG_HYDRATE, F_TYPE), e);
			}
		}	
		try {
			setSenderId(c.getLong(c.getColumnIndexOrThrow(F_SENDER_ID)));
		} catch (Exception e) {
			if (isPartial) {
				setIsComplete(false);
			} else {
				e.printStackTrace();
				throw new PersistentObjectHydrateException(String.format(
						ERROR_MSG_HYDRATE, F_SENDER_ID), e);
			}
		}
		try {
            setSenderName(c.getString(c.getColumnIndexOrThrow(F_SENDER_NAME)));
        } catch (Exception e) {
            if (isPartial) {
                setIsComplete(false);
            } else {
                e.printStackTrace();
                throw new PersistentObjectHydrateException(String.format(
                        ERROR_MSG_HYDRATE, F_SENDER_NAME), e);
            }
        }
		try {
			setSenderEntityType(c.getInt(c
					.getColumnIndexOrThrow(F_SENDER_ENTITY_TYPE)));
		} catch (Exception e) {
			if (isPartial) {
				setIsComplete(false);
			} else {
				e.printStackTrace();
				throw new PersistentObjectHydrateException(String.format(
						ERROR_MSG_HYDRATE, F_SENDER_ENTITY_TYPE), e);
			}
		}
		try {
			setSenderImage(c
					.getString(c.getColumnIndexOrThrow(F_SENDER_IMAGE)));
		} catch (Exception e) {
			if (isPartial) {
				setIsComplete(false);
			} else {
				e.printStackTrace();
				throw new PersistentObjectHydrateException(String.format(
						ERROR_MSG_HYDRATE, F_SENDER_IMAGE), e);
			}
		}
		try {
			setPlaceId(c.getLong(c.getColumnIndexOrThrow(F_PLACE_ID)));
		} catch (Exception e) {
			if (isPartial) {
				setIsComplete(false);
			} else {
				e.printStackTrace();
				throw new PersistentObjectHydrateException(String.format(
						ERROR_MSG_HYDRATE, F_PLACE_ID), e);
			}		}
		try {
			setPlaceType(c
					.getString(c.getColumnIndexOrThrow(F_PLACE_TYPE)));
		} catch (Exception e) {
			if (isPartial) {
				setIsComplete(false);
			} else {
				e.printStackTrace();
				throw new PersistentObjectHydrateException(String.format(
						ERROR_MSG_HYDRATE, F_PLACE_TYPE), e);
			}
		}
		try {
			setPlaceName(c
					.getString(c.getColumnIndexOrThrow(F_PLACE_NAME)));
		} catch (Exception e) {
			if (isPartial) {
				setIsComplete(false);
			} else {
				e.printStackTrace();
				throw new PersistentObjectHydrateException(String.format(
						ERROR_MSG_HYDRATE, F_PLACE_NAME), e);
			}
		}
		try {
			setTitle(c.getString(c.getColumnIndexOrThrow(F_TITLE)));
		} catch (Exception e) {
			if (isPartial) {
				setIsComplete(false);
			} else {
				e.printStackTrace();
				throw new PersistentObjectHydrateException(String.format(
						ERROR_MSG_HYDRATE, F_TITLE), e);
			}
		}
		try {
			setContent(c.getString(c.getColumnIndexOrThrow(F_CONTENT)));
		} catch (Exception e) {
			if (isPartial) {
				setIsComplete(false);
			} else {
				e.printStackTrace();
				throw new PersistentObjectHydrateException(String.format(
						ERROR_MSG_HYDRATE, F_CONTENT), e);
			}
		}
		try {
			setAdditionalInfo(c.getString(c
					.getColumnIndexOrThrow(F_ADDITIONAL_INFO)));
		} catch (Exception e) {
			if (isPartial) {
				setIsComplete(false);
			} else {
				e.printStackTrace();
				throw new PersistentObjectHydrateException(String.format(
						ERROR_MSG_HYDRATE, F_ADDITIONAL_INFO), e);
			}
		}
		try {
			setClickUrl(c
					.getString(c.getColumnIndexOrThrow(F_CLICK_URL)));
		} catch (Exception e) {
			if (isPartial) {
				setIsComplete(false);
			} else {
				e.printStackTrace();
				throw new PersistentObjectHydrateException(String.format(
						ERROR_MSG_HYDRATE, F_CLICK_URL), e);
			}		
		}
		try {
			// The column is read as an int and only exactly 1 counts as sponsored; 0, 2 or any
			// other value gives false.
			setSponsored(c
					.getInt(c.getColumnIndexOrThrow(F_SPONSORED)) == 1);
		} catch (Exception e) {
			if (isPartial) {
				setIsComplete(false);
			} else {
				e.printStackTrace();
				throw new PersistentObjectHydrateException(String.format(
						ERROR_MSG_HYDRATE, F_SPONSORED), e);
			}
		}
		try {
			// byValue maps 0, 1 and 2 to the enum and gives null for other values without
			// throwing, so such a value does not reach the catch block.
			setViewedState(ViewedState.byValue(c.getInt(c
					.getColumnIndexOrThrow(F_VIEWED_STATE))));
		} catch (Exception e) {
			if (isPartial) {
				setIsComplete(false);
			} else {
				e.printStackTrace();
				throw new PersistentObjectHydrateException(String.format(
						ERROR_MSG_HYDRATE, F_VIEWED_STATE), e);
			}		}
		try {
			setDateCreated(c.getLong(c
					.getColumnIndexOrThrow(F_DATE_CREATED)));
		} catch (Exception e) {
			if (isPartial) {
				setIsComplete(false);
			} else {
				e.printStackTrace();
				throw new PersistentObjectHydrateException(String.format(
						ERROR_MSG_HYDRATE, F_DATE_CREATED), e);
			}		}
		try {
			setDayGroup(c.getLong(c
					.getColumnIndexOrThrow(F_DAY_GROUP)));
		} catch (Exception e) {
			if (isPartial) {
				setIsComplete(false);
			} else {
				e.printStackTrace();
				throw new PersistentObjectHydrateException(String.format(
						ERROR_MSG_HYDRATE, F_DAY_GROUP), e);
			}		}

		// Must stay last: every setter called above set the dirty flag, and clearing it here marks
		// the object as matching the stored row.
		setIsDirty(false);
	}

	@Override
	public void hydrate(final JSONObject j, final boolean skipNotifications) {
		throw new UnsupportedOperationException(
				"Hydrating a persistent object through json is not supported");
	}

	@Override
	public ContentValues getContentValues() {
		ContentValues values = new ContentValues(14);
		values.put(F_GLOBAL_ID, mGlobalId);
		values.put(F_TYPE, mType);
		values.put(F_SENDER_ID, mSenderId);
        values.put(F_SENDER_NAME, mSenderName);
		values.put(F_SENDER_ENTITY_TYPE, mSenderEntityType);
		values.put(F_SENDER_IMAGE, mSenderImage);
		values.put(F_PLACE_ID, mPlaceId);
		values.put(F_PLACE_TYPE, mPlaceType);
        values.put(F_PLACE_NAME, mPlaceName);
		values.put(F_TITLE, mTitle);
		values.put(F_CONTENT, mContent);
		values.put(F_ADDITIONAL_INFO, mAdditionalInfo);
		values.put(F_CLICK_URL, mClickUrl);
		// Put as a boolean; hydrate reads the column back as an int and compares it with 1.
		values.put(F_SPONSORED, mSponsored);
		// Calls getValue on the field directly, so it needs mViewedState to be non-null at this
		// point.
		values.put(F_VIEWED_STATE, mViewedState.getValue());
		values.put(F_DATE_CREATED, mDateCreated);
		values.put(F_DAY_GROUP, mDayGroup);
		
		return values;
	}

	/**
	 * Counts every row, with no WHERE clause.
	 */
	public static long getCount(SQLiteOpenHelper dbHelper) {
		return getCount(dbHelper, null);
	}

	/**
	 * The criteria text is appended unchanged after WHERE; for example "type = 3" gives SELECT
	 * COUNT(_id) FROM app_notification WHERE type = 3. The compiled statement is closed after its
	 * single long result has been read.
	 */
	public static long getCount(SQLiteOpenHelper dbHelper, String criteria) {
		SQLiteStatement statement;
		if (criteria == null) {
			statement = dbHelper.getReadableDatabase().compileStatement(
					COUNT_STATEMENT);
		} else {
			statement = dbHelper.getReadableDatabase().compileStatement(
					COUNT_STATEMENT + " WHERE " + criteria);
		}
		long result = statement.simpleQueryForLong();
		statement.close();
		return result;
	}

	/**
	 * True only when the table has zero rows.
	 */
	public static boolean isTableEmpty(SQLiteOpenHelper dbHelper) {
		return getCount(dbHelper, null) == 0;
	}

	/**
	 * With except false this deletes the row whose _id equals id; with except true the clause
	 * becomes "_id <> id" and deletes every other row. Returns the number of rows deleted.
	 */
	public static int deleteById(SQLiteOpenHelper dbHelper, long id,
			boolean except) {
		return dbHelper.getWritableDatabase().delete(TABLE_NAME,
				F_ID + ((except) ? " <> " : " = ") + id, null);
	}

	/**
	 * Joins the ids into an IN list; for [4, 7, 9] the clause is "_id IN (4, 7, 9)", and with
	 * except true it is "_id NOT IN (4, 7, 9)". Returns the number of rows deleted.
	 */
	public static int deleteByIds(SQLiteOpenHelper dbHelper,
			List<Long> idList, boolean except) {
		String ids = EMPTY_STRING;
		for (int i = 0; i < idList.size(); i++) {
			// Tests the text built so far rather than the index, so a separator goes before every
			// id except the first.
			if (!ids.equals(EMPTY_STRING)) {
				ids += ", ";
			}
			ids += String.valueOf(idList.get(i));
		}
		return dbHelper.getWritableDatabase().delete(
				TABLE_NAME,
				F_ID + ((except) ? " NOT" : EMPTY_STRING) + " IN (" + ids
						+ ")", null);
	}

	/**
	 * Same as the three-argument form with no bound arguments; the clause text must then contain
	 * literal values.
	 */
	public static int deleteWhere(SQLiteOpenHelper dbHelper, String whereClause) {
		return deleteWhere(dbHelper, whereClause, null);
	}

	/**
	 * whereClause may use ? placeholders filled from whereArgs in order; a null clause makes
	 * SQLiteDatabase.delete remove every row.
	 */
	public static int deleteWhere(SQLiteOpenHelper dbHelper,
			String whereClause, String[] whereArgs) {
		return dbHelper.getWritableDatabase().delete(TABLE_NAME, whereClause,
				whereArgs);
	}

	/**
	 * orderBy is passed as the ORDER BY text, and null leaves the order to SQLite. Each row
	 * becomes an AppNotification hydrated with isPartial false, so every column must be readable.
	 * Returns an empty list, never null, when the table is empty.
	 */
	public static List<AppNotification> findAllObjects(
			SQLiteOpenHelper dbHelper, String orderBy) {
		ArrayList<AppNotification> result = new ArrayList<AppNotification>();
		Cursor c = dbHelper.getReadableDatabase().query(TABLE_NAME,
				ALL_COLUMN_NAMES, null, null, null, null, orderBy);
		// On an empty result moveToFirst leaves the cursor after the last row, so isAfterLast is
		// true at once.
		c.moveToFirst();
		if (c.isAfterLast()) {
			c.close();
			return result;
		}
		while (!c.isAfterLast()) {
			result.add(new AppNotification(dbHelper, c, false));
			c.moveToNext();
		}
		c.close();
		return result;
	}

	/**
	 * Limits the query to one row and returns null when no row has that _id; the cursor is closed
	 * on both paths.
	 */
	public static AppNotification findById(SQLiteOpenHelper dbHelper, long id) {
		Cursor c = dbHelper.getReadableDatabase().query(TABLE_NAME,
				ALL_COLUMN_NAMES, F_ID + " = " + id, null, null, null, null,
				"1");
		c.moveToFirst();
		if (c.isAfterLast()) {
			c.close();
			return null;
		}
		AppNotification object = new AppNotification(dbHelper, c, false);
		c.close();
		return object;
	}

	public long getGlobalId() {
		return mGlobalId;
	}

	/**
	 * Like every setter here, marks the object dirty even when called from hydrate; hydrate resets
	 * the flag at its end.
	 */
	public void setGlobalId(long mGlobalId) {
		this.mGlobalId = mGlobalId;
		setIsDirty(true);
	}

	/**
	 * Has no row limit; if several rows share the global id, only the first one the query returns
	 * is wrapped. Returns null when none match.
	 */
	public static AppNotification findOneByGlobalId(SQLiteOpenHelper dbHelper,
			long globalId) {
		Cursor c = dbHelper.getReadableDatabase().query(TABLE_NAME,
				ALL_COLUMN_NAMES, F_GLOBAL_ID + " = " + globalId, null, null,
				null, null);
		c.moveToFirst();
		if (c.isAfterLast()) {
			c.close();
			return null;
		}
		AppNotification object = new AppNotification(dbHelper, c, false);
		c.close();
		return object;
	}

	/**
	 * Deletes every row with this global id, not just one, and returns how many were removed.
	 */
	public static int deleteByGlobalId(SQLiteOpenHelper dbHelper, long globalId) {
		return dbHelper.getWritableDatabase().delete(TABLE_NAME,
				F_GLOBAL_ID + "=" + globalId, null);
	}

	public int getType() {
		return mType;
	}

	public void setType(int mType) {
		this.mType = mType;
		setIsDirty(true);
	}

	public long getSenderId() {
		return mSenderId;
	}

	public void setSenderId(long mSenderId) {
		this.mSenderId = mSenderId;
		setIsDirty(true);
	}

    public String getSenderName() {
        return mSenderName;
    }

    public void setSenderName(String mSenderName) {
        this.mSenderName = mSenderName;
        setIsDirty(true);
    }

    public int getSenderEntityType() {
		return mSenderEntityType;
	}

	public void setSenderEntityType(int mSenderEntityType) {
		this.mSenderEntityType = mSenderEntityType;
		setIsDirty(true);
	}

    public String getSenderImage() {
		return mSenderImage;
	}

	public void setSenderImage(String mSenderImage) {
		this.mSenderImage = mSenderImage;
		setIsDirty(true);
	}

	public long getPlaceId() {
		return mPlaceId;
	}

	public void setPlaceId(long mPlaceId) {
		this.mPlaceId = mPlaceId;
		setIsDirty(true);
	}

    public String getPlaceType() {
        return mPlaceType;
    }

    public void setPlaceType(String mPlaceType) {
        this.mPlaceType = mPlaceType;
        setIsDirty(true);
    }

    public String getPlaceName() {
        return mPlaceName;
    }

    public void setPlaceName(String mPlaceName) {
        this.mPlaceName = mPlaceName;
        setIsDirty(true);
    }

	public String getTitle() {
		return mTitle;
	}

	public void setTitle(String mTitle) {
		this.mTitle = mTitle;
		setIsDirty(true);
	}

	public String getContent() {
		return mContent;
	}

	public void setContent(String mContent) {
		this.mContent = mContent;
		setIsDirty(true);
	}

	public String getAdditionalInfo() {
		return mAdditionalInfo;
	}

	public void setAdditionalInfo(String mAdditionalInfo) {
		this.mAdditionalInfo = mAdditionalInfo;
		setIsDirty(true);
	}

	public String getClickUrl() {
		return mClickUrl;
	}

	public void setClickUrl(String mClickUrl) {
		this.mClickUrl = mClickUrl;
		setIsDirty(true);
	}

	public boolean isSponsored() {
		return mSponsored;
	}

	public void setSponsored(boolean mSponsored) {
		this.mSponsored = mSponsored;
		setIsDirty(true);
	}

	public ViewedState getViewedState() {
		return mViewedState;
	}

	public void setViewedState(ViewedState mViewedState) {
		this.mViewedState = mViewedState;
		setIsDirty(true);
	}

	public long getDateCreated() {
		return mDateCreated;
	}

	public void setDateCreated(long mDateCreated) {
		this.mDateCreated = mDateCreated;
		setIsDirty(true);
	}

	public long getDayGroup() {
		return mDayGroup;
	}

	public void setDayGroup(long mDayGroup) {
		this.mDayGroup = mDayGroup;
		setIsDirty(true);
	}

	/**
	 * The ints are what the viewed_state column stores; getValue and byValue convert between them.
	 */
	public static enum ViewedState {
		NOT_VIEWED(0), JUST_VIEWED(1), ALREADY_VIEWED(2);

		private int mValue;

		ViewedState(int value) {
			this.mValue = value;
		}

		public int getValue() {
			return mValue;
		}

		/**
		 * Inverse of getValue for 0, 1 and 2; any other value yields null.
		 */
		public static ViewedState byValue(int value) {
			switch (value) {
			case 0:
				return NOT_VIEWED;
			case 1:
				return JUST_VIEWED;
			case 2:
				return ALREADY_VIEWED;
			default:
				return null;
			}
		}
	}

	@Override
	public JSONObject getJSONObject() {
		return null;
	}
}
