/*
 * Wraps the SQLite bookmark table behind Mark objects. Reads go through getMarks, which copies
 * each cursor row with copyMarkFromCursor, and through getCount, which reads a single count
 * column. Writes build ContentValues, and any SQLException they throw is logged and not rethrown.
 * onCreate and onUpgrade run the newline-separated statements of a string resource inside one
 * transaction. The paged getAllMarks also sets the public count field, so callers read count after
 * calling it.
 */
package com.mineto.ace.asv.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.mineto.ace.asv.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Owns the BibleMarks table of bookmarks; the database file has the same name. Its schema comes
 * from the string resources db_create and db_update. volume holds "key name", e.g. "01 Genesis".
 */
public class DataHelper extends SQLiteOpenHelper {
	public static final String TABLE_NAME = "BibleMarks";
	/**
	 * Every mark query shares this column list, so copyMarkFromCursor always finds each named
	 * column.
	 */
	private static final String COLUMNS = "SELECT id, volume, chapter, subchapter, createdate, tags FROM "
			+ TABLE_NAME;

	private Context mContext;
	/**
	 * Each paged getAllMarks call sets this to the total of all its pages.
	 */
	public int count = 0;

	public DataHelper(Context context) {
		// Version 1 is handed to SQLiteOpenHelper, which calls onUpgrade only when the stored
		// version is lower than this number.
		super(context, TABLE_NAME, null, 1);
		mContext = context;
	}

	private Mark copyMarkFromCursor(Cursor cursor) {
		Mark mark = new Mark();
		// getColumnIndexOrThrow throws if a query lacks a column instead of reading a wrong index.
		mark.setId(cursor.getLong(cursor.getColumnIndexOrThrow("id")));
		mark.setVolume(cursor.getString(cursor.getColumnIndexOrThrow("volume")));
		mark.setChapter(cursor.getInt(cursor.getColumnIndexOrThrow("chapter")));
		mark.setSubchapter(cursor.getInt(cursor.getColumnIndexOrThrow("subchapter")));
		mark.setCreatedate(cursor.getLong(cursor.getColumnIndexOrThrow("createdate")));
		mark.setTags(cursor.getString(cursor.getColumnIndexOrThrow("tags")));
		return mark;
	}

	private List<Mark> getMarks(String sql, String[] args) {
		List<Mark> result = new ArrayList<Mark>();
		Cursor cursor = getReadableDatabase().rawQuery(sql, args);
		// moveToNext from the start position visits every row, so an empty result gives an empty
		// list, never null.
		while (cursor.moveToNext()) {
			result.add(copyMarkFromCursor(cursor));
		}
		cursor.close();
		return result;
	}

	private int getCount(String sql, String[] args) {
		Cursor cursor = getReadableDatabase().rawQuery(sql, args);
		// An empty result yields 0 rather than an exception.
		int result = cursor.moveToFirst() ? cursor.getInt(0) : 0;
		cursor.close();
		return result;
	}

	public List<Mark> getAllMarks() {
		// Sorting is on the volume text; the two-digit key keeps book order, so "02 Exodus" comes
		// before "10 2 Samuel".
		return getMarks(COLUMNS + " ORDER BY volume, chapter, subchapter", null);
	}

	/**
	 * One page of the marks at or after the book startVolume (0: all books). Volumes compare as
	 * text, so the key is padded to two digits: 3 gives volume >= '03'.
	 */
	public List<Mark> getAllMarks(int startVolume, int limit, int offset) {
		String key = (startVolume > 9 ? "" : "0") + startVolume;
		// count covers every mark from that book onward, not only this page, so the caller can
		// work out the number of pages. A startVolume of 0 gives "00", which every volume is at or
		// after.
		count = getCount("SELECT count(*) FROM " + TABLE_NAME + " WHERE volume >= ?", new String[] { key });
		// With limit 5 and offset 5 this returns the sixth to tenth marks in sort order.
		return getMarks(COLUMNS + " WHERE volume >= ? ORDER BY volume, chapter, subchapter LIMIT ? OFFSET ?",
				new String[] { key, Integer.toString(limit), Integer.toString(offset) });
	}

	public int getAllMarksCount() {
		return getCount("SELECT count(*) FROM " + TABLE_NAME, null);
	}

	/**
	 * Writes the new row id back to the mark; it is -1 when the insert failed.
	 */
	public void insertTask(Mark mark) {
		mark.setId(insertTask(mark.getVolume(), mark.getChapter(), mark.getSubchapter(), mark.getTags(),
				mark.getCreatedate()));
	}

	public long insertTask(String volume, long chapter, long subchapter, String tags, long createdate) {
		ContentValues map = new ContentValues();
		map.put("volume", volume);
		map.put("chapter", chapter);
		map.put("subchapter", subchapter);
		map.put("createdate", createdate);
		map.put("tags", tags);
		// The result stays -1 when insert throws; insert also returns -1 itself on failure.
		long result = -1;
		try {
			result = getWritableDatabase().insert(TABLE_NAME, null, map);
		} catch (SQLException e) {
			Log.e("Error writing new job", e.toString());
		}
		return result;
	}

	public void updateMark(Mark mark) {
		ContentValues map = new ContentValues();
		map.put("volume", mark.getVolume());
		map.put("chapter", mark.getChapter());
		map.put("subchapter", mark.getSubchapter());
		map.put("createdate", mark.getCreatedate());
		map.put("tags", mark.getTags());
		// Rows are matched by id only, so a mark whose id is -1 or unknown changes nothing.
		String[] tArgs = { Long.toString(mark.getId()) };
		try {
			getWritableDatabase().update(TABLE_NAME, map, "id=?", tArgs);
		} catch (SQLException e) {
			Log.e("Error writing new job", e.toString());
		}
	}

	public void delete(long id) {
		String[] tArgs = { Long.toString(id) };
		try {
			getWritableDatabase().delete(TABLE_NAME, "id=?", tArgs);
		} catch (SQLException e) {
			Log.e("Error deleteing job", e.toString());
		}
	}

	/**
	 * A null where clause removes every row.
	 */
	public void deleteAll() {
		try {
			getWritableDatabase().delete(TABLE_NAME, null, null);
		} catch (SQLException e) {
			Log.e("Error deleteing job", e.toString());
		}
	}

	/**
	 * Each non-blank line of the resource is run as one statement, so every statement must fit on
	 * one line. The whole script shares one transaction, so a failing statement undoes the earlier
	 * ones and its exception reaches the caller.
	 */
	private void execSQL(SQLiteDatabase db, int resId) {
		db.beginTransaction();
		try {
			for (String s : mContext.getString(resId).split("\n")) {
				if (s.trim().length() > 0) {
					db.execSQL(s);
				}
			}
			// The script is marked successful only after every statement ran, so endTransaction in
			// finally commits or rolls back accordingly.
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		execSQL(db, R.string.db_create);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// The update script runs first, then the create script, each in its own transaction.
		execSQL(db, R.string.db_update);
		onCreate(db);
	}
}
