/*
 * Creates and migrates the SQLite table that stores bookmarked boards, keyed by board id, with
 * host, title, password and a one-character flag. The helper opens the database under a fixed name
 * at schema version 3.
 */
package com.ralrevo.groupboard;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class BookmarksOpenHelper extends SQLiteOpenHelper {
	private static final int	DATABASE_VERSION = 3;
	private static final String	DATABASE_NAME = "groupboard";
	private static final String BOOKMARKS_TABLE_NAME = "bookmarks";
	private static final String BOOKMARKS_TABLE_CREATE =
			"CREATE TABLE " + BOOKMARKS_TABLE_NAME + " (" +
			"board_id INTEGER PRIMARY KEY," +
			"server_host VARCHAR(100)," +
			"title VARCHAR(200)," +
			"password VARCHAR(200)," +
			"created_by_us CHAR(1)" +
			");";
	private static final String BOOKMARKS_TABLE_UPGRADE =
			"ALTER TABLE " + BOOKMARKS_TABLE_NAME +
			" ADD COLUMN password VARCHAR(100)";
	private static final String BOOKMARKS_TABLE_UPGRADE2 =
			"ALTER TABLE " + BOOKMARKS_TABLE_NAME +
			" ADD COLUMN created_by_us CHAR(1)";

	BookmarksOpenHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(BOOKMARKS_TABLE_CREATE);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// The steps chain without returns: from version 1 both columns are added in order, and
		// from version 2 only created_by_us is added; newVersion is not consulted.
		if(oldVersion == 1) {
			db.execSQL(BOOKMARKS_TABLE_UPGRADE);
		}
		if (oldVersion <= 2) {
			db.execSQL(BOOKMARKS_TABLE_UPGRADE2);
		}
	}
}
