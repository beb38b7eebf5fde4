/*
 * Stores and reads date marks (an id plus year, month and day) in an SQLite table through
 * SQLiteOpenHelper. Readers build a MarkCursor through its Factory, copy every row into a
 * Dailymarker with copyMarkFromCursor, and close the cursor. The lookups by year/month/day, by
 * month/day and by year/month differ only in which equality clauses they append.
 * insertOrUpdateTask and delete(Dailymarker) find a row by its date values and use the id of the
 * first match. Schema creation and upgrade each run newline-separated SQL from a string resource
 * in one transaction, and the upgrade then calls onCreate.
 */
package com.mineto.ace.asv.daily;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteCursorDriver;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQuery;
import android.util.Log;

import com.mineto.ace.asv.R;

import java.util.ArrayList;
import java.util.List;

public class DataHelperDaily extends SQLiteOpenHelper {
	public static final String TABLE_NAME = "DailyMarks";
	/**
	 * Set by both constructors so that onCreate and onUpgrade can read their SQL string resources.
	 */
	private Context mContext = null;

	/**
	 * The caller must first move the cursor onto a valid row, because each getter reads the
	 * current position. The getters look up their columns by name.
	 */
	private Dailymarker copyMarkFromCursor(MarkCursor cursor) {
		Dailymarker diary = new Dailymarker();

		diary.setId(cursor.getMarkid());
		diary.setDyear(cursor.getMarkYear());
		diary.setDmonth(cursor.getMarkMonth());
		diary.setDday(cursor.getMarkDay());

		return diary;

	}

	/**
	 * TABLE_NAME is passed as the database name, so the database file and its table share one
	 * name.
	 */
	public DataHelperDaily(Context context, SQLiteDatabase.CursorFactory factory, int version) {
		super(context, TABLE_NAME, factory, version);
		mContext = context;
	}

	/**
	 * Uses no cursor factory and schema version 1. Through the other constructor, a higher version
	 * makes the open helper call onUpgrade.
	 */
	public DataHelperDaily(Context context) {
		super(context, TABLE_NAME, null, 1);
		mContext = context;
	}

	@Override
	public synchronized void close() {
		super.close();
	}

	/**
	 * Removes the row whose id equals task_id, passed as a bound string argument. If no row
	 * matches, nothing is deleted. An SQLException is logged, not thrown.
	 */
	public void delete(long task_id) {
		String[] whereArgs = { Long.toString(task_id) };

		try {
			getWritableDatabase().delete(TABLE_NAME, "id = ?", whereArgs);
		} catch (SQLException e) {
			Log.e("Error deleteing job", e.toString());
		}
	}

	/**
	 * Deletes by date values, not by diary's own id. It removes only the first row, in query
	 * order, with the same year, month and day, so any later duplicates stay. If nothing matches,
	 * nothing happens.
	 */
	public void delete(Dailymarker diary) {

		List<Dailymarker> dlist = getList4Example(diary);
		if (dlist.size() > 0) {
			Dailymarker dtmp = dlist.get(0);
			long task_id = dtmp.getId();

			delete(task_id);
		}

	}

	/**
	 * Same effect as delete(long), but the id is formatted into the statement text instead of
	 * being bound. Errors are logged, not thrown.
	 */
	public void delete4SQL(long task_id) {

		String sql = String.format("DELETE FROM " + TABLE_NAME
				+ " WHERE id = '%d' ", task_id);

		try {
			getWritableDatabase().execSQL(sql);
		} catch (SQLException e) {
			Log.e("Error deleteing job", e.toString());
		}
	}

	/**
	 * Runs the statements in order and skips blank or whitespace-only entries, such as those left
	 * by consecutive newlines. The first statement that fails throws and ends the loop.
	 */
	private void execMultipleSQL(SQLiteDatabase db, String[] sql) {
		for (String s : sql) {
			if (s.trim().length() > 0) {
				db.execSQL(s);
			}
		}
	}

	/**
	 * Returns every row, ordered by year, then month, then day. An empty table yields an empty
	 * list.
	 */
	public List<Dailymarker> getAll() {

		List<Dailymarker> marks = new ArrayList<Dailymarker>();

		MarkCursor cursor = getMarkCursor();

		Dailymarker p = null;
		// Rows are reached by absolute position, so the moveToFirst call in the query method does
		// not affect this loop.
		for (int rowNum = 0; rowNum < cursor.getCount(); rowNum++) {
			cursor.moveToPosition(rowNum);
			p = copyMarkFromCursor(cursor);
			marks.add(p);
		}

		// Errors on close are swallowed, because the list is already complete.
		try {
			cursor.close();
		} catch (Exception e) {

		}
		return marks;
	}

	/**
	 * Returns all rows whose year, month and day all equal diary's; diary's id is ignored.
	 */
	public List<Dailymarker> getList4Example(Dailymarker diary) {

		List<Dailymarker> diaries = new ArrayList<Dailymarker>();

		MarkCursor cursor = getMarkQueryCursor(diary.getDyear(),
				diary.getDmonth(), diary.getDday());

		Dailymarker upd = null;
		for (int rowNum = 0; rowNum < cursor.getCount(); rowNum++) {
			cursor.moveToPosition(rowNum);
			upd = copyMarkFromCursor(cursor);
			diaries.add(upd);
		}

		try {
			cursor.close();
		} catch (Exception e) {

		}
		return diaries;
	}

	/**
	 * Matches on month and day only, across every year. Results come back ordered by year first.
	 */
	public List<Dailymarker> getList4ExampleMonthDay(Dailymarker diary) {

		List<Dailymarker> diaries = new ArrayList<Dailymarker>();

		MarkCursor cursor = getMarkQueryCursor4monthday(diary.getDmonth(),
				diary.getDday());

		Dailymarker upd = null;
		for (int rowNum = 0; rowNum < cursor.getCount(); rowNum++) {
			cursor.moveToPosition(rowNum);
			upd = copyMarkFromCursor(cursor);
			diaries.add(upd);
		}

		try {
			cursor.close();
		} catch (Exception e) {

		}
		return diaries;
	}

	/**
	 * Matches on year and month only, so every stored day of that month is returned, ordered by
	 * day.
	 */
	public List<Dailymarker> getList4ExampleYearMonth(Dailymarker diary) {

		List<Dailymarker> diaries = new ArrayList<Dailymarker>();

		MarkCursor cursor = getMarkQueryCursor4yearmonth(diary.getDyear(),
				diary.getDmonth());

		Dailymarker upd = null;
		for (int rowNum = 0; rowNum < cursor.getCount(); rowNum++) {
			cursor.moveToPosition(rowNum);
			upd = copyMarkFromCursor(cursor);
			diaries.add(upd);
		}

		try {
			cursor.close();
		} catch (Exception e) {

		}
		return diaries;
	}

	/**
	 * The constant 0=0 condition lets the other query methods append " and ..." clauses to the
	 * same WHERE. Here nothing is appended, so every row matches.
	 */
	private MarkCursor getMarkCursor() {
		String sql = "SELECT id, dyear, dmonth, dday "
				+ " FROM DailyMarks "
				+ " WHERE  0=0 "

				+ "  ORDER BY dyear, dmonth, dday";

		SQLiteDatabase db = getReadableDatabase();
		// Passing MarkCursor.Factory makes rawQueryWithFactory build a MarkCursor, which is why
		// the cast holds.
		MarkCursor cursor = (MarkCursor) db.rawQueryWithFactory(
				new MarkCursor.Factory(), sql, null, null);

		// On an empty result this returns false and leaves the cursor before the first row.
		// Callers still work, because their loops are bounded by getCount().
		cursor.moveToFirst();

		return cursor;
	}

	private MarkCursor getMarkQueryCursor(int year, int month, int day) {

		// The int arguments are concatenated into the SQL text, so no bind arguments are passed.
		// For example, year 5 adds " and dyear = 5".
		String qyear = " and dyear = " + year;
		String qmonth = " and dmonth = " + month;
		String qday = " and dday = " + day;

		String sql = "SELECT id, dyear, dmonth, dday " + " FROM DailyMarks "
				+ " WHERE  0=0 " + " " + qyear + qmonth + qday
				+ "  ORDER BY dyear, dmonth, dday";

		SQLiteDatabase db = getReadableDatabase();
		MarkCursor cursor = (MarkCursor) db.rawQueryWithFactory(
				new MarkCursor.Factory(), sql, null, null);

		cursor.moveToFirst();

		return cursor;

	}

	private MarkCursor getMarkQueryCursor4monthday(int month, int day) {

		String qmonth = " and dmonth = " + month;
		String qday = " and dday = " + day;

		String sql = "SELECT id, dyear, dmonth, dday " + " FROM DailyMarks "
				+ " WHERE  0=0 " + " " + qmonth + qday
				+ "  ORDER BY dyear, dmonth, dday";

		SQLiteDatabase db = getReadableDatabase();
		MarkCursor cursor = (MarkCursor) db.rawQueryWithFactory(
				new MarkCursor.Factory(), sql, null, null);

		cursor.moveToFirst();

		return cursor;

	}

	private MarkCursor getMarkQueryCursor4yearmonth(int year, int month) {

		String qyear = " and dyear = " + year;
		String qmonth = " and dmonth = " + month;

		String sql = "SELECT id, dyear, dmonth, dday " + " FROM DailyMarks "
				+ " WHERE  0=0 " + " " + qyear + qmonth
				+ "  ORDER BY dyear, dmonth, dday";

		SQLiteDatabase db = getReadableDatabase();
		MarkCursor cursor = (MarkCursor) db.rawQueryWithFactory(
				new MarkCursor.Factory(), sql, null, null);

		cursor.moveToFirst();

		return cursor;

	}

	/**
	 * Both overrides only add synchronized, so opening the database is serialized on this helper.
	 */
	@Override
	public synchronized SQLiteDatabase getReadableDatabase() {
		return super.getReadableDatabase();
	}

	@Override
	public synchronized SQLiteDatabase getWritableDatabase() {
		return super.getWritableDatabase();
	}

	/**
	 * Makes sure a row exists for mark's date and leaves that row's id in mark. If matching rows
	 * exist, the first one's id is copied. An existing row's columns are never rewritten.
	 */
	public void insertOrUpdateTask(Dailymarker mark) {
		List<Dailymarker> dloglist = getList4Example(mark);

		if (dloglist.size() > 0) {
			// already stored: reuse the existing id
			Dailymarker dtmp = dloglist.get(0);
			long task_id = dtmp.getId();
			mark.setId(task_id);
		} else {
			// If the insert fails, insertTask returns -1, and that value becomes mark's id.
			long task_id = insertTask(mark.getDyear(), mark.getDmonth(),
					mark.getDday());

			mark.setId(task_id);
		}

	}

	/**
	 * id is not put into the values, so the table assigns it. The new row id is returned, or -1 if
	 * the insert fails or throws.
	 */
	public long insertTask(int dyear, int dmonth, int dday) {
		ContentValues map = new ContentValues();
		long task_id = -1;

		map.put("dyear", dyear);
		map.put("dmonth", dmonth);
		map.put("dday", dday);

		try {
			// insert, return id
			task_id = getWritableDatabase().insert(TABLE_NAME, null, map);
		} catch (SQLException e) {
			Log.e("Error writing new job", e.toString());
		}

		return task_id;
	}

	/**
	 * Unlike insertOrUpdateTask, this does not check whether a row for the same date already
	 * exists, and it writes -1 into diary on failure.
	 */
	public void insertTask(Dailymarker diary) {
		long task_id = insertTask(diary.getDyear(), diary.getDmonth(),
				diary.getDday());
		diary.setId(task_id);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// The resource is split on newlines, so each statement must fit on one line; a statement
		// spread over several lines would be run in pieces.
		String sql = mContext.getString(R.string.db_daily_create);
		String[] statements = sql.split("\n");

		// If any statement throws, endTransaction runs without setTransactionSuccessful, which
		// rolls back the statements already run. The exception is then rethrown to the open
		// helper.
		db.beginTransaction();
		try {
			// Create tables
			execMultipleSQL(db, statements);
			db.setTransactionSuccessful();
		} catch (SQLException e) {
			Log.e("Error creating tables and debug data", e.toString());
			throw e;
		} finally {
			db.endTransaction();
		}
	}

	@Override
	public void onOpen(SQLiteDatabase db) {
		super.onOpen(db);
	}

	/**
	 * upgrade daily (upgrades database)
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.w("db onupdate", "Upgrading database from version " + oldVersion
				+ " to " + newVersion + ", which will destroy all old data");

		// These statements run in their own transaction. onCreate then opens a second one, and it
		// is never reached if this first part throws.
		String sql = mContext.getString(R.string.db_update);
		String[] statements = sql.split("\n");

		db.beginTransaction();
		try {
			// run the upgrade statements, then recreate the tables
			execMultipleSQL(db, statements);
			db.setTransactionSuccessful();
		} catch (SQLException e) {
			Log.e("Error upgrading tables and debug data", e.toString());
			throw e;
		} finally {
			db.endTransaction();
		}
		onCreate(db);
	}

	/**
	 * Overwrites every column of the row whose id equals diary's id, writing id back with the same
	 * value. If no row has that id, nothing changes. Errors are logged.
	 */
	public void updateMark(Dailymarker diary) {
		ContentValues map = new ContentValues();

		map.put("id", diary.getId());
		map.put("dyear", diary.getDyear());
		map.put("dmonth", diary.getDmonth());
		map.put("dday", diary.getDday());

		String[] whereArgs = { Long.toString(diary.getId()) };

		try {
			getWritableDatabase().update(TABLE_NAME, map, "id=?", whereArgs);
		} catch (SQLException e) {
			Log.e("Error writing new job", e.toString());
		}
	}

	/**
	 * Each getter looks up its column by name on every call and reads the current row. It throws
	 * if the query did not select that column.
	 */
	public static class MarkCursor extends SQLiteCursor {

		/**
		 * The text ends in ORDER BY, so a user must append the sort columns.
		 */
		static final String QUERY = "SELECT id, dyear, dmonth, dday "
				+ "  FROM DailyMarks " + " ORDER BY ";

		public MarkCursor(SQLiteDatabase db, SQLiteCursorDriver driver,
				String editTable, SQLiteQuery query) {
			super(db, driver, editTable, query);
		}

		public int getMarkDay() {
			return getInt(getColumnIndexOrThrow("dday"));
		}

		public long getMarkid() {
			return getLong(getColumnIndexOrThrow("id"));
		}

		public int getMarkMonth() {
			return getInt(getColumnIndexOrThrow("dmonth"));
		}

		public int getMarkYear() {
			return getInt(getColumnIndexOrThrow("dyear"));
		}

		/**
		 * Given to rawQueryWithFactory so that queries produce MarkCursor instances.
		 */
		static class Factory implements SQLiteDatabase.CursorFactory {
			public Cursor newCursor(SQLiteDatabase db,
					SQLiteCursorDriver driver, String editTable,
					SQLiteQuery query) {
				return new MarkCursor(db, driver, editTable, query);
			}
		}

	}

}
