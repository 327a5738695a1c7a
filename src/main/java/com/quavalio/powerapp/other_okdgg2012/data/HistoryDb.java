/*
 * Wraps one SQLite table of received pushes and their read flags. A caller creates it, calls open,
 * runs inserts, updates, deletes or queries, and then calls close. The two queries return cursors
 * ordered by _id descending, so the latest insert comes first, and the caller must close them.
 */
package com.quavalio.powerapp.other_okdgg2012.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The stored pushes.
 */
public class HistoryDb {

	/**
	 * Rows per page in queryPage.
	 */
	public static final int PAGE_SIZE = 10;

	private static final String TABLE = "push_history";

	private final OpenHelper helper;
	/**
	 * Null until open() is called; every query and write below needs it set.
	 */
	private SQLiteDatabase db;

	private static class OpenHelper extends SQLiteOpenHelper {
		OpenHelper(Context context) {
			super(context, "push_history.db", null, 1);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// check_yn defaults to 'N', so each inserted push starts as unread.
			db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, msg TEXT, title TEXT, imgurl TEXT, "
					+ "regdate TEXT, key TEXT, loadurl TEXT, check_yn TEXT NOT NULL DEFAULT 'N')");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
	}

	public HistoryDb(Context context) {
		helper = new OpenHelper(context);
	}

	/**
	 * Creates the database and table on first use through the helper.
	 */
	public void open() {
		db = helper.getWritableDatabase();
	}

	/**
	 * Closing the helper also closes the database that open() obtained.
	 */
	public void close() {
		helper.close();
	}

	public long insert(String msg, String title, String imgUrl, String regDate, String key, String loadUrl) {
		ContentValues values = new ContentValues();
		values.put("msg", msg);
		values.put("title", title);
		values.put("imgurl", imgUrl);
		values.put("regdate", regDate);
		values.put("key", key);
		values.put("loadurl", loadUrl);
		// Returns the new _id, or -1 when the row could not be inserted.
		return db.insert(TABLE, null, values);
	}

	/**
	 * Deleting an id that does not exist changes nothing.
	 */
	public void delete(int id) {
		db.delete(TABLE, "_id = ?", new String[] { String.valueOf(id) });
	}

	public void updateCheckYn(int id, String checkYn) {
		ContentValues values = new ContentValues();
		values.put("check_yn", checkYn);
		db.update(TABLE, values, "_id = ?", new String[] { String.valueOf(id) });
	}

	/** One page of PAGE_SIZE rows, newest first; page 0 is the first. */
	public Cursor queryPage(String page) {
		// A page that is not a whole number makes parseInt throw. Example: page "2" gives offset
		// 20, so the query returns the 21st to 30th newest rows.
		int offset = Integer.parseInt(page) * PAGE_SIZE;
		return db.rawQuery("SELECT * FROM " + TABLE + " ORDER BY _id DESC LIMIT ? OFFSET ?",
				new String[] { String.valueOf(PAGE_SIZE), String.valueOf(offset) });
	}

	/** Every row, newest first: its count is the total, and callers read the keys from it. */
	public Cursor queryAll() {
		return db.rawQuery("SELECT * FROM " + TABLE + " ORDER BY _id DESC", null);
	}
}
