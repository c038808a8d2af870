/*
 * Creates the chat database file robot_talk.db at schema version 1 with a single message table.
 * SQLiteOpenHelper calls onCreate only when the database file does not exist yet.
 */
package com.privenia.util;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Owns the chat database with its message table (see MessageDb).
 */
public class DbHelper extends SQLiteOpenHelper {
	public DbHelper(Context context) {
		super(context, "robot_talk.db", null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// The column names and types here must match what MessageDb reads and writes, because this
		// statement runs only for a new database.
		db.execSQL("CREATE TABLE message ("
				+ "id integer primary key autoincrement,"
				+ "content text,"
				+ "type integer,"
				+ "ref varchar(512),"
				+ "openid varchar(64),"
				+ "time varchar(32),"
				+ "isfail integer,"
				+ "duration integer,"
				+ "other text"
				+ ")");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

	}
}
