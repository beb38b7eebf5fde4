/*
 * Keeps favorites in one SQLite table, named BibleFavorites, whose name also serves as the
 * database file name. Each read uses rawQueryWithFactory with FavoriteCursor.Factory, so the
 * result can be cast to FavoriteCursor and read by column name. copyFavoriteFromCursor then turns
 * each row into a Favorite. Write methods take the writable database and log an SQLException
 * instead of throwing it. The paged read stores its arguments in fields and leaves the total
 * number of matching rows in the public count field.
 */
package com.mineto.ace.asv.favorite;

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

import java.util.ArrayList;
import java.util.List;

public class FavoriteDataHelper extends SQLiteOpenHelper {

	/**
	 * Each accessor looks up its column by name on every call, and getColumnIndexOrThrow throws if
	 * the column is absent. For example, getQueryCount works only on the "cnt" count queries, and
	 * the favorite getters work only on row queries.
	 */
	public static class FavoriteCursor extends SQLiteCursor {

		/**
		 * The casts to FavoriteCursor in this class hold only because this factory is passed to
		 * every rawQueryWithFactory call.
		 */
		static class Factory implements SQLiteDatabase.CursorFactory {
			public Cursor newCursor(SQLiteDatabase db,
					SQLiteCursorDriver masterQuery, String editTable,
					SQLiteQuery query) {
				return new FavoriteCursor(db, masterQuery, editTable, query);
			}
		}

		public FavoriteCursor(SQLiteDatabase db, SQLiteCursorDriver driver,
				String editTable, SQLiteQuery query) {
			super(db, driver, editTable, query);
		}

		public int getFavoriteChapter() {
			return getInt(getColumnIndexOrThrow("chapter"));
		}

		public long getFavoriteid() {
			return getLong(getColumnIndexOrThrow("id"));
		}

		public int getFavoriteSubChapter() {
			return getInt(getColumnIndexOrThrow("subchapter"));
		}

		public String getFavoriteTags() {
			return getString(getColumnIndexOrThrow("tags"));
		}

		public String getFavoriteVolume() {
			return getString(getColumnIndexOrThrow("volume"));
		}

		public int getQueryCount() {
			return getInt(getColumnIndexOrThrow("cnt"));
		}

	};

	private Context mContext;
	public static final String TABLE_NAME ="BibleFavorites";

	/**
	 * These keep the last arguments given to getAllFavorites(int, int, int), which is the only
	 * method that writes them.
	 */
	private int limit = 20;
	private int offset = 0;
	private int startVolume = 0;
	/**
	 * This is the number of rows at or after the start volume, ignoring limit and offset. It stays
	 * 0 until the paged read runs.
	 */
	public int count = 0;

	public FavoriteDataHelper(Context context) {
		// Version 1 is fixed, and raising it runs onUpgrade, which drops all stored favorites.
		super(context, TABLE_NAME, null, 1);
		mContext = context;
	}

	public FavoriteDataHelper(Context context, String name,
			SQLiteDatabase.CursorFactory factory, int version) {
		super(context, name, factory, version);
		mContext = context;
	}

	public synchronized void close() {
		super.close();
	}

	private Favorite copyFavoriteFromCursor(FavoriteCursor cursor) {
		Favorite task = new Favorite();
		task.setId(cursor.getFavoriteid());
		task.setVolume(cursor.getFavoriteVolume());
		task.setChapter(cursor.getFavoriteChapter());
		task.setSubchapter(cursor.getFavoriteSubChapter());
		task.setTags(cursor.getFavoriteTags());

		return task;
	}

	/**
	 * The id is bound as an argument. An unknown id deletes nothing, and an SQLException is only
	 * logged.
	 */
	public void delete(long task_id) {
		String[] tArgs = { Long.toString(task_id) };
		SQLiteDatabase db = null;
		try {
			db = getWritableDatabase();
			db.delete(TABLE_NAME, "id=?", tArgs);
		} catch (SQLException e) {
			Log.e("Error deleteing job", e.toString());
		}
	}

/**
 * This has the same intent as delete(long), but the id is formatted into the SQL text and run
 * through execSQL.
 */
public void delete4SQL(long task_id){
		
	
		String sql = String.format("DELETE FROM %s WHERE id = '%d' ",
				TABLE_NAME, task_id);
		try {
			SQLiteDatabase db = getWritableDatabase();
			db.execSQL(sql);
		} catch (SQLException e) {
			Log.e("Error deleteing job", e.toString());
		}
	}
	
/**
 * Every row is removed, but the table itself stays. Because the id column is AUTOINCREMENT, SQLite
 * does not reuse the old ids afterwards.
 */
public void deleteAll(){
	
	
	String sql = String.format("DELETE FROM %s WHERE 1 = 1 ",
			TABLE_NAME);
	try {
		SQLiteDatabase db = getWritableDatabase();
		db.execSQL(sql);
	} catch (SQLException e) {
		Log.e("Error deleteing job", e.toString());
	}
}
	

	/**
	 * Blank fragments are skipped so that splitting a script with trailing separators never runs
	 * an empty statement.
	 */
	private void execMultipleSQL(SQLiteDatabase db, String[] sql) {
		for (String s : sql)
			if (s.trim().length() > 0)
				db.execSQL(s);
	}

	/**
	 * The cursor comes back already on its first row, and moveToPosition visits each row by index.
	 * An empty table gives an empty list.
	 */
	public List<Favorite> getAllFavorites() {

		List<Favorite> result = new ArrayList<Favorite>();

		FavoriteCursor cursor = getFavoriteCursor();
		for (int rowNum = 0; rowNum < cursor.getCount(); rowNum++) {
			cursor.moveToPosition(rowNum);
			Favorite task = copyFavoriteFromCursor(cursor);
			result.add(task);
		}

		try {
			cursor.close();
		} catch (Exception e) {

		}
		return result;
	}

	/**
	 * chapter and subChapter must be numeric text, or Integer.parseInt throws
	 * NumberFormatException before any query runs. Every row matching the triple is deleted, so
	 * duplicates are all removed.
	 */
	public void delete(String volume, String chapter, String subChapter) {

		Favorite favoriteExample = new Favorite();
		favoriteExample.setVolume(volume);
		favoriteExample.setChapter(Integer.parseInt(chapter));
		favoriteExample.setSubchapter(Integer.parseInt(subChapter));

		List<Favorite> lists = getFavoriteList4Example(favoriteExample);
		if (lists.size() > 0) {
			for (Favorite xfavorite : lists) {
				delete(xfavorite.getId());
			}
		}

	}

	/**
	 * All three values are bound as arguments. SQLite identifiers are case-insensitive, so
	 * "subChapter" matches the subchapter column. count(*) always returns exactly one row, so the
	 * loop leaves result holding that count.
	 */
	public boolean isFavorite(String volume, String chapter,
			String subChapter) {

		String where_volume = (" and volume = ?");
		String where_chapter = (" and chapter = ?");
		String where_subChapter = (" and subChapter = ?");
		String[] selectionArgs = { String.valueOf(volume),
				String.valueOf(chapter), String.valueOf(subChapter) };
		int result = 0;
		String sql = new StringBuilder().append("SELECT count(*) as cnt ")
				.append(" FROM ").append(TABLE_NAME).append(" ").append(" WHERE  0=0  ")
				.append(where_volume + where_chapter + where_subChapter).toString();
		SQLiteDatabase d = getReadableDatabase();
		FavoriteCursor cursorCnt = (FavoriteCursor) d.rawQueryWithFactory(
				new FavoriteCursor.Factory(), sql, selectionArgs, null);

		cursorCnt.moveToFirst();
		for (int rowNum = 0; rowNum < cursorCnt.getCount(); rowNum++) {
			cursorCnt.moveToPosition(rowNum);
			result = cursorCnt.getQueryCount();

		}
		try {
			cursorCnt.close();
		} catch (Exception e) {

		}
		return result>0;
	}


	/**
	 * This counts the whole table; the "0=0" clause filters nothing.
	 */
	public int getAllFavoritesCount() {

		StringBuilder whereClause = new StringBuilder();
		whereClause.append(" WHERE  0=0  ");
		
		int result = 0;
		String sql = new StringBuilder().append("SELECT count(*) as cnt ")
				.append(" FROM ").append(TABLE_NAME).append(" ")
				.append(whereClause.toString()).toString();
		SQLiteDatabase d = getReadableDatabase();
		FavoriteCursor cursorCnt = (FavoriteCursor) d.rawQueryWithFactory(
				new FavoriteCursor.Factory(), sql, null, null);

		cursorCnt.moveToFirst();
		for (int rowNum = 0; rowNum < cursorCnt.getCount(); rowNum++) {
			cursorCnt.moveToPosition(rowNum);
			result = cursorCnt.getQueryCount();

		}
		try {
			cursorCnt.close();
		} catch (Exception e) {

		}
		
		
		
		return result;

	}
	
	/**
	 * Two queries run in order. The first stores in count the unpaged total of rows at or after
	 * the volume; the second fetches one page of those rows. Example: volume 3, limit 20, offset
	 * 40 gives rows 41 to 60 with volume >= '03'.
	 */
	public List<Favorite> getAllFavorites(int volume, int limit, int offset) {

		this.startVolume = volume;
		this.limit = limit;
		this.offset = offset;

		FavoriteCursor cursorCnt = getFavoriteCursorCount(startVolume,
				this.limit, this.offset);
		for (int rowNum = 0; rowNum < cursorCnt.getCount(); rowNum++) {
			cursorCnt.moveToPosition(rowNum);
			count = cursorCnt.getQueryCount();

		}
		try {
			cursorCnt.close();
		} catch (Exception e) {

		}

		List<Favorite> result = new ArrayList<Favorite>();

		FavoriteCursor cursor = getFavoriteCursor(startVolume, this.limit,
				this.offset);
		for (int rowNum = 0; rowNum < cursor.getCount(); rowNum++) {
			cursor.moveToPosition(rowNum);
			Favorite task = copyFavoriteFromCursor(cursor);
			result.add(task);
		}

		try {
			cursor.close();
		} catch (Exception e) {

		}
		return result;

	}

	/**
	 * The cursor is returned on its first row, and the caller must close it.
	 */
	private FavoriteCursor getFavoriteCursor() {

		String sql = "SELECT id, volume, chapter, subChapter, tags  "
				+ "  FROM "
				+ TABLE_NAME
				+ "  "
				+ " WHERE  0=0  "
				+ "  ORDER BY volume, chapter ";
		SQLiteDatabase d = getReadableDatabase();
		FavoriteCursor c = (FavoriteCursor) d.rawQueryWithFactory(
				new FavoriteCursor.Factory(), sql, null, null);
		c.moveToFirst();
		return c;

	}

	private FavoriteCursor getFavoriteCursor(int date, int limit, int offset) {

		StringBuilder whereClause = new StringBuilder();
		whereClause.append(" WHERE  0=0  ");

		// volumes are stored as two-digit strings
		String wx_dateCriteria = (date > 9 ? (" and volume >= '" + date + "'")
				: (" and volume >= '0" + date + "'"));
		// Example: date 5 adds " and volume >= '05'", and date 12 adds " and volume >= '12'".
		// Because volume is compared as text, the leading zero makes '05' sort before '12'.
		whereClause.append(wx_dateCriteria);

		// LIMIT is always present, but OFFSET is added only when it is positive. Limit 20 and
		// offset 0 give "LIMIT 20".
		String sql = new StringBuilder().append("SELECT id, volume, chapter, subChapter, tags  ")
				.append(" FROM ").append(TABLE_NAME).append(" ").append(whereClause.toString())
				.append(" ORDER BY volume,  chapter, subChapter ").append(" LIMIT ")
				.append(limit)
				.append((offset > 0) ? (" OFFSET " + offset) : "").toString();

		SQLiteDatabase d = getReadableDatabase();
		FavoriteCursor c = (FavoriteCursor) d.rawQueryWithFactory(
				new FavoriteCursor.Factory(), sql, null, null);
		c.moveToFirst();
		return c;

	}

	/**
	 * This uses the same volume filter as the page query but ignores limit and offset, so it
	 * counts every matching row.
	 */
	private FavoriteCursor getFavoriteCursorCount(int date, int limit,
			int offset) {

		StringBuilder whereClause = new StringBuilder();
		whereClause.append(" WHERE  0=0  ");

		String wx_dateCriteria = (date > 9 ? (" and volume >= '" + date + "'")
				: (" and volume >= '0" + date + "'"));
		whereClause.append(wx_dateCriteria);

		String sql = new StringBuilder().append("SELECT count(*) as cnt ")
				.append(" FROM ").append(TABLE_NAME).append(" ")
				.append(whereClause.toString()).toString();

		SQLiteDatabase d = getReadableDatabase();
		FavoriteCursor c = (FavoriteCursor) d.rawQueryWithFactory(
				new FavoriteCursor.Factory(), sql, null, null);
		c.moveToFirst();
		return c;

	}

	/**
	 * Rows are matched on the example's volume, chapter and subchapter; its id and tags are not
	 * used.
	 */
	public List<Favorite> getFavoriteList4Example(Favorite favoriteExample) {

		List<Favorite> result = new ArrayList<Favorite>();

		FavoriteCursor cursor = getFavoriteQueryCursor(favoriteExample);
		for (int rowNum = 0; rowNum < cursor.getCount(); rowNum++) {
			cursor.moveToPosition(rowNum);
			Favorite task = copyFavoriteFromCursor(cursor);
			result.add(task);
		}

		try {
			cursor.close();
		} catch (Exception e) {

		}
		return result;

	}

	private FavoriteCursor getFavoriteQueryCursor(Favorite favorite) {

		String volume = favorite.getVolume();
		int chapter = favorite.getChapter();
		int subchapter = favorite.getSubchapter();

		String where_volume = (" and volume = ?");
		// Only the volume is bound as an argument. Chapter and subchapter are ints, so
		// concatenating them can only add digits and a minus sign.
		String where_chapter = (" and chapter = " + chapter + "");
		String where_subChapter = (" and subchapter = " + subchapter + "");
		String[] selectionArgs = { String.valueOf(volume) };

		String sql = new StringBuilder().append("SELECT id, volume, chapter, subChapter, tags  ")
				.append(" FROM ").append(TABLE_NAME).append(" ")
				.append(" WHERE  0=0  ").append(where_volume + where_chapter + where_subChapter)
				.append(" ORDER BY volume  ").toString();

		SQLiteDatabase d = getReadableDatabase();
		FavoriteCursor c = (FavoriteCursor) d.rawQueryWithFactory(
				new FavoriteCursor.Factory(), sql, selectionArgs, null);
		c.moveToFirst();
		return c;

	}

	/**
	 * Both getters are synchronized, so threads sharing this helper open the database one at a
	 * time.
	 */
	public synchronized SQLiteDatabase getReadableDatabase() {
		return super.getReadableDatabase();
	}

	public synchronized SQLiteDatabase getWritableDatabase() {
		return super.getWritableDatabase();
	}

	/**
	 * The generated row id is written back to the passed object; it is -1 if the insert failed.
	 */
	public void insertTask(Favorite favorite) {

		long id = insertTask(favorite.getVolume(), favorite.getChapter(),
				favorite.getSubchapter(), favorite.getTags());
		favorite.setId(id);

	}

	/**
	 * db.insert returns the new row id, or -1 on failure. result starts at -1, so a caught
	 * SQLException also yields -1.
	 */
	public long insertTask(String volume, long chapter, long subchapter,
			String tags) {
		long result = -1;

		ContentValues map = new ContentValues();
		map.put("volume", volume);
		map.put("chapter", chapter);
		map.put("subchapter", subchapter);
		map.put("tags", tags);

		SQLiteDatabase db = null;
		try {
			db = getWritableDatabase();
			result = db.insert(TABLE_NAME, null, map);
		} catch (SQLException e) {
			Log.e("Error writing new job", e.toString());
		}
		return result;
	}


	@Override
	public void onCreate(SQLiteDatabase db) {

		// The text contains no "###", so the split yields a single statement. The separator would
		// let more statements be added to the same string.
		String sql = "CREATE TABLE BibleFavorites ( id INTEGER PRIMARY KEY	AUTOINCREMENT, volume TEXT, chapter INTEGER, subchapter INTEGER, tags TEXT)";
		
		String[] sqlArray = sql.split("###");
		Log.e(" sql length " , sqlArray.length + "");
		// Creating the table inside a transaction and rethrowing the error means a failed create
		// leaves no partial schema, and opening the database fails.
		db.beginTransaction();
		try {
			// Create tables
			this.execMultipleSQL(db, sqlArray);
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
	 * On any version change the table is dropped inside a transaction and then rebuilt by
	 * onCreate, so all stored favorites are lost.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.w("db onupdate", "Upgrading database from version " + oldVersion
				+ " to " + newVersion + ", which will destroy all old data");

		String sql = "DROP TABLE IF EXISTS " + TABLE_NAME;
		String[] sqlArray = sql.split("\n");
		db.beginTransaction();
		try {
			this.execMultipleSQL(db, sqlArray);
			db.setTransactionSuccessful();
		} catch (SQLException e) {
			Log.e("Error upgrading tables and debug data", e.toString());
			throw e;
		} finally {
			db.endTransaction();
		}

		// Create a new one.
		onCreate(db);
	}

	/**
	 * The row is found by the favorite's id, and every column is overwritten, the id with its own
	 * value. If no row has that id, nothing changes.
	 */
	public void updateFavorite(Favorite favorite) {

		ContentValues map = new ContentValues();
		map.put("id", favorite.getId());
		map.put("volume", favorite.getVolume());
		map.put("chapter", favorite.getChapter());
		map.put("subchapter", favorite.getSubchapter());
		map.put("tags", favorite.getTags());

		String[] tArgs = { Long.toString(favorite.getId()) };
		SQLiteDatabase db = null;
		try {
			db = getWritableDatabase();
			db.update(TABLE_NAME, map, "id=?", tArgs);
		} catch (SQLException e) {
			Log.e("Error writing new job", e.toString());
		}

	}

}
