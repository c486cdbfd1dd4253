/*
 * SQLite storage for a queue of event tasks (type, value, status, retry count) and a name/value
 * properties table. getInstance hands out one shared helper, and its public methods are
 * synchronized on it; each one opens the writable database, does its work and closes it in
 * finally. itemsInTable caches the events row count: createTask, removeTask and trimming clear it,
 * getItemsInEventsTable fills it, and getTasks and removeOldTasks read it to skip work. Event
 * methods log and swallow most errors, createTask and property writes throw PeakApiException, and
 * property reads return null on any failure.
 */
package net.renroria.peakapi.internal.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.LinkedList;
import java.util.List;

import net.renroria.peakapi.internal.PeakLog;
import net.renroria.peakapi.internal.exceptions.PeakApiException;

public class DbOpenHelper extends SQLiteOpenHelper {

	// Database Version
	private static final int DATABASE_VERSION = 1;

	// Database Name
	private static final String DATABASE_NAME = "peakapidb";
	private static final String TAG = "PeakApi";
	/**
	 * Cached row count of the events table, where null means unknown; only getItemsInEventsTable
	 * sets a number.
	 */
	private Integer itemsInTable = null;

	/**
	 * Matches every events row outside the 500 highest ids, e.g. with ids 1..520 it matches ids
	 * 1..20.
	 */
	private static final String FIND_OLD_TASKS_QUERY = "id NOT IN (SELECT id FROM " + "events"
			+ "  ORDER BY " + "id" + " DESC LIMIT 500)";

	private static DbOpenHelper instance;

	/**
	 * Created lazily on first call, so only the first caller's context is used and later contexts
	 * are ignored.
	 */
	public synchronized static DbOpenHelper getInstance(Context context) {
		if (instance == null) {
			instance = new DbOpenHelper(context);
		}
		return instance;
	}
	private DbOpenHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	private static final String KEY_ID = "id";
	private static final String KEY_TYPE = "type";
	private static final String KEY_VALUE = "value";
	private static final String KEY_NAME = "name";
	private static final String KEY_STATUS = "status";
	private static final String KEY_RETRY_COUNT = "retry";

	private static final String TABLE_EVENTS = "events";
	private static final String TABLE_PROPERTIES = "properties";


	@Override
	public void onCreate(SQLiteDatabase db) {

		// status holds EventStatus.asInt values and retry counts failed sends, both stored as
		// integers.
		String CREATE_EVENTS_TABLE = "CREATE TABLE " + TABLE_EVENTS + "("
				+ KEY_ID + " INTEGER PRIMARY KEY," + KEY_TYPE + " TEXT,"
				+ KEY_VALUE + " TEXT," + KEY_RETRY_COUNT + " INTEGER,"
				+ KEY_STATUS + " INTEGER" + ")";
		db.execSQL(CREATE_EVENTS_TABLE);

		String CREATE_PROPERTIES_TABLE = "CREATE TABLE " + TABLE_PROPERTIES + "("
				+ KEY_ID + " INTEGER PRIMARY KEY,"
				+ KEY_NAME + " TEXT," + KEY_VALUE + " TEXT"
				+ ")";
		db.execSQL(CREATE_PROPERTIES_TABLE);

		PeakLog.d(TAG, "Tables for PeakApi created.");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	private SQLiteDatabase doOpen() {
		return this.getWritableDatabase();
	}

	/**
	 * Closes each non-null resource in its own try, so a failed cursor close still lets the
	 * database close; failures are only logged.
	 */
	private void doClose(Cursor cursor, SQLiteDatabase db) {
		if (cursor != null) {
			try {
				cursor.close();
			} catch (Exception ex) {
				Log.e(TAG, "Can not close cursor: " + ex.getMessage());
			}
		}
		if (db != null) {
			try {
				db.close();
			} catch (Exception ex) {
				Log.e(TAG, "Can not close db: " + ex.getMessage());
			}
		}
	}

	public synchronized void removeTask(long storageId) {
		// Cleared first because the row count is about to change and a stale count would skip
		// later trimming or fetching.
		this.itemsInTable = null;
		SQLiteDatabase database = null;
		try {
			PeakLog.d(TAG, "Removing task %d", storageId);

			database = doOpen();
			int value = database.delete(TABLE_EVENTS, KEY_ID + " = ?", new String[]{String.valueOf(storageId)});
			PeakLog.d(TAG, "Removed items: %d", value);

		} catch (final Exception e) {
			Log.e(TAG, "Can not remove task.", e);
		} finally {
			doClose(null, database);
		}
	}

	public synchronized void logSendError(long storageId) {
		SQLiteDatabase db = null;
		Cursor cursor = null;
		try {
			PeakLog.d(TAG, "Increasing retry for task %d", storageId);

			db = doOpen();
			// Reads only the retry column of the row whose id is storageId.
			cursor = db.query(TABLE_EVENTS, new String[]{KEY_RETRY_COUNT}, KEY_ID + "  = ?", new String[]{String.valueOf(storageId)}, null, null, null, null);

			if (cursor == null)
				return;
			// If no row has this id, moveToFirst fails and getString throws, which the catch below
			// logs, so nothing is updated.
			cursor.moveToFirst();
			// The integer column is read as text and parsed, e.g. stored 2 becomes 3 below.
			int retryCount = Integer.parseInt(cursor.getString(0));

			ContentValues values = new ContentValues();
			values.put(KEY_STATUS, EventStatus.FAILED.asInt());
			values.put(KEY_RETRY_COUNT, ++retryCount);

			PeakLog.d(TAG, "Task %d retry count increased to %d", storageId, retryCount);

			// Marks the task FAILED with the higher retry count; the row count is unchanged, so
			// the cache is kept.
			db.update(TABLE_EVENTS, values, KEY_ID + " = " + storageId, null);
		} catch (final Exception e) {
			Log.e(TAG, String.format("Can not increase retry of task %d. Have to ignore.", storageId), e);
		} finally {
			doClose(cursor, db);
		}
	}

	public synchronized long createTask(String type, String value) throws PeakApiException {
		this.itemsInTable = null;
		SQLiteDatabase db = null;
		try {
			PeakLog.d(TAG, "Creating task with value:%s", value);
			db = doOpen();
			ContentValues values = new ContentValues();
			values.put(KEY_TYPE, type);
			values.put(KEY_VALUE, value);

			values.put(KEY_STATUS, EventStatus.CREATED.asInt());
			values.put(KEY_RETRY_COUNT, 0);
			// Returns the new row id that callers later pass as storageId; SQLiteDatabase.insert
			// returns -1 when the insert fails.
			return db.insert(TABLE_EVENTS, null, values);
		} catch (Exception ex) {
			throw new PeakApiException("Can not insertProperty task", ex);
		} finally {
			doClose(null, db);
		}
	}

	public synchronized List<Task> getTasks(int pageSize) {
		// Returns null only when the cache knows the table is empty; otherwise a list, which stays
		// empty if the query throws.
		if (this.itemsInTable != null && this.itemsInTable == 0) {
			return null;
		}
		SQLiteDatabase database = null;
		List<Task> list = new LinkedList<Task>();
		Cursor cursor = null;
		try {
			PeakLog.d(TAG, "Fetching max %d items from db.", pageSize);

			database = this.doOpen();
			// No ORDER BY is given, so the query does not fix which pageSize rows come back.
			cursor = database.query(TABLE_EVENTS, new String[]{KEY_ID, KEY_TYPE, KEY_VALUE, KEY_STATUS, KEY_RETRY_COUNT}, null, null, null, null, null,
					String.valueOf(pageSize));
			while (cursor.moveToNext()) {
				long id = cursor.getLong(0);
				String type = cursor.getString(1);
				String value = cursor.getString(2);
				EventStatus status = EventStatus.fromInt(cursor.getInt(3));
				int retryCount = cursor.getInt(4);
				list.add(new Task(id, type, value, status, retryCount));
			}
		} catch (Exception ex) {
			// Something went wrong. Please check logcat
			Log.e(TAG, "Can not retrieve tasks", ex);
		} finally {
			doClose(cursor, database);
		}
		return list;
	}

	public synchronized void removeOldTasks() {
		PeakLog.d(TAG, "Removing old tasks..");
		// A cached count below 500 skips opening the database; a count of exactly 500 goes on but
		// deletes nothing.
		if (this.itemsInTable != null && this.itemsInTable < 500){
			return;
		}

		SQLiteDatabase database = null;
		try {
			database = this.doOpen();
			int itemsInDatabase = getItemsInEventsTable(database);
			PeakLog.d(TAG, "Items in db: %d", itemsInDatabase);
			// With 501 rows, one row, the lowest id, is removed; the cache is cleared first
			// because the count changes.
			if (itemsInDatabase > 500) {
				this.itemsInTable = null;
				int deletedItemsCount = database.delete(TABLE_EVENTS, FIND_OLD_TASKS_QUERY, null);
				PeakLog.d(TAG, "Items removed due to max: %d", deletedItemsCount);
			}
		} catch (final Exception ex) {
			Log.e(TAG, "Can not remove old tasks!", ex);
		} finally {
			this.doClose(null, database);
		}
	}

	/**
	 * The caller passes an open database and closes it; a query error propagates to
	 * removeOldTasks' catch.
	 */
	private int getItemsInEventsTable(SQLiteDatabase database) {
		if (itemsInTable != null){
			return itemsInTable;
		}

		final String countQuery = "select count(*) from " + TABLE_EVENTS;
		Cursor cursor = null;
		int taskCount;
		try {
			cursor = database.rawQuery(countQuery, null);
			cursor.moveToFirst();
			taskCount = cursor.getInt(0);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		// Stored so later removeOldTasks and getTasks calls can skip the count query.
		this.itemsInTable = taskCount;
		return taskCount;
	}

	public synchronized void removePropertyByName(String name) throws PeakApiException {
		SQLiteDatabase database = null;
		try {
			database = this.doOpen();
			// Deletes every row with this name, not just the first.
			database.delete(TABLE_PROPERTIES, KEY_NAME + " = ?", new String[]{name});
		} catch (final Exception ex) {
			throw new PeakApiException("Can not store!", ex);
		} finally {
			this.doClose(null, database);
		}
	}

	public synchronized void insertOrUpdateProperty(String key, String value) throws PeakApiException {
		SQLiteDatabase database = null;
		Cursor cursor = null;
		try {
			database = this.doOpen();
			// Looks up the name to choose update or insert; since insertProperty is only called
			// here, writes made this way keep one row per name.
			cursor = database.query(TABLE_PROPERTIES, new String[]{KEY_VALUE}, KEY_NAME + "  = ?",
					new String[]{String.valueOf(key)}, null, null, null, null);

			if (cursor != null && cursor.moveToNext()) {
				updateProperty(database, key, value);
			} else {
				insertProperty(database, key, value);
			}
			PeakLog.d(TAG, "Write-> Key:%s Value:%s", key, value);
		} catch (final Exception ex) {
			throw new PeakApiException("Can not store!", ex);
		} finally {
			this.doClose(cursor, database);
		}
	}

	private synchronized long insertProperty(SQLiteDatabase database, String name, String value) {
		ContentValues values = new ContentValues();
		values.put(KEY_NAME, name);
		values.put(KEY_VALUE, value);
		return database.insert(TABLE_PROPERTIES, null, values);
	}

	private synchronized void updateProperty(SQLiteDatabase database, String name, String value) {
		ContentValues values = new ContentValues();
		values.put(KEY_VALUE, value);
		// Updates every row with this name.
		int rowsUpdated = database.update(TABLE_PROPERTIES, values, KEY_NAME + " = ?", new String[]{name});
		PeakLog.d(TAG, "Rows updated: %d", rowsUpdated);
	}

	/**
	 * A missing key, a non-numeric value or a database error all give null, e.g. "42" gives 42 and
	 * "abc" gives null.
	 */
	public synchronized Integer getValueForKeyAsInt(String key) {
		SQLiteDatabase db = null;
		try {
			db = this.doOpen();
			String value = getValueForKey(db, key);
			if (value == null) {
				return null;
			}
			return Integer.parseInt(value);
		} catch (Exception ex) {
			return null;
		} finally {
			this.doClose(null, db);
		}
	}

	/**
	 * Same rules as the int reader, parsed as long.
	 */
	public synchronized Long getValueForKeyAsLong(String key) {
		SQLiteDatabase db = null;
		try {
			db = this.doOpen();
			String value = getValueForKey(db, key);
			if (value == null) {
				return null;
			}
			return Long.parseLong(value);
		} catch (Exception ex) {
			return null;
		} finally {
			this.doClose(null, db);
		}
	}

	/**
	 * Returns null both for a missing key and for any database error, so callers cannot tell them
	 * apart.
	 */
	public synchronized String getValueForKey(String key) {
		SQLiteDatabase db = null;
		try {
			db = this.doOpen();
			String value = getValueForKey(db, key);
			PeakLog.d(TAG, "Read-> Key:%s Value:%s", key, value);
			return value;
		} catch (Exception ex) {
			return null;
		} finally {
			this.doClose(null, db);
		}
	}

	/**
	 * Runs on the caller's open database and closes only its own cursor, returning the value of
	 * the first matching row.
	 */
	private String getValueForKey(SQLiteDatabase db, String key) {
		Cursor cursor = null;
		try {
			cursor = db.query(TABLE_PROPERTIES, new String[]{KEY_VALUE}, KEY_NAME + "  = ?",
					new String[]{String.valueOf(key)}, null, null, null, null);

			if (cursor != null && cursor.moveToNext()) {
				return cursor.getString(0);
			}
		} finally {
			this.doClose(cursor, null);
		}
		return null;
	}
}
