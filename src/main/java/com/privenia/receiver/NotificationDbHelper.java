/*
 * Creates and opens the XGExample.db database, whose only table, notification, holds the rows that
 * NotificationStore writes at schema version 1.
 */
package com.privenia.receiver;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class NotificationDbHelper extends SQLiteOpenHelper {
	public NotificationDbHelper(Context context) {
		super(context, "XGExample.db", null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE notification ("
				+ "id integer primary key autoincrement,"
				+ "msg_id varchar(64),"
				+ "title varchar(128),"
				+ "activity varchar(256),"
				+ "url varchar(512),"
				+ "content text,"
				+ "update_time varchar(16)"
				+")");
	}

	/**
	 * Runs only when the version passed to the constructor is higher than the installed one. At
	 * version 1 it does nothing.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		
	}
}
